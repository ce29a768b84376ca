/*
 * Applies the playlist manager service's results to the activity. When a playlist is loaded or
 * expanded, it is read from the manager's static getCurrentPlaylist rather than from the intent,
 * given the stored repeat and shuffle modes and handed to the service through applyPlaylist. The
 * list and the mode indicators are then refreshed, and a loaded playlist is also saved back.
 * PLAYLIST_NOT_LOADED falls back to building the playlist by expansion, and an ERROR_EXPANDING
 * status or a finished expansion hides the progress spinner. The receiver reads and writes the
 * activity's package-private state directly, so it must run on the activity's thread.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63375$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Dereferenced in every branch, so it must be non-null while the receiver is registered.
     */
    final Audio63375 activity;
    
    public Audio63375$PlaylistManagerReceiver(Audio63375 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Playlist filesPlaylist = null;
        if ("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed against the old playlist, before it is replaced. It is true when the
            // service has no playlist, or when that playlist is the same album as the old one.
            boolean same = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes are read before activity.playlist is replaced. Preferences take priority in
            // getRepeatMode and getShuffleMode, so the loaded playlist takes the user's stored
            // settings rather than any it arrived with.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // A null result, when the manager holds no playlist, skips every update below.
            filesPlaylist = Audio63375_PlaylistManager.getCurrentPlaylist();
            if (filesPlaylist != null) {
                activity.playlist = filesPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                // applyPlaylist may already give the playlist to the service. The explicit
                // setPlaylist below then repeats that when `same` held before the replacement.
                activity.applyPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // savePlaylist puts activity.playlist back into the manager's static slot and
                // starts a SAVE action for it.
                activity.savePlaylist();
                if (same) {
                    // `same` can only be true when audioService was non-null, so this dereference
                    // is covered by that check.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // Checked after the replacement, against the new activity.playlist.
                boolean active = activity.isCurrentPlaylistActive();
                if (activity.audioService != null && active) {
                    PlaybackState state = activity.audioService.getState();
                    // A paused service gets its elapsed-time blink restarted after the list is
                    // rebuilt. Other states leave the blink as it was.
                    if (state == PlaybackState.Paused) {
                        if (activity.progressUpdater != null) {
                            activity.progressUpdater.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist was usable, so the tracks are built again from resources.
            // expandPlaylist also shows the progress spinner, which a later PLAYLIST_EXPANDED or
            // ERROR_EXPANDING hides.
            activity.expandPlaylist();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Follows the PLAYLIST_LOADED steps, except that the playlist is not saved here and
            // the seek bar and blink are not touched. expandPlaylist already asks the manager to
            // save after expanding.
            boolean same = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            filesPlaylist = Audio63375_PlaylistManager.getCurrentPlaylist();
            if (filesPlaylist != null) {
                activity.playlist = filesPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (same) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager has no playlist to give.
            activity.hideProgress();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stateString =
                intent.getStringExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
            if (stateString != null) {
                // valueOf throws IllegalArgumentException for a status name unknown to
                // PlaylistStatus, and a missing extra skips this block.
                PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                switch (status) {
                    // Only a failed expansion ends the spinner. Other error statuses are ignored
                    // by this receiver.
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
