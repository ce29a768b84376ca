/*
 * Reacts to the playlist manager's broadcasts by installing the manager's static current playlist
 * in the activity and, when it fits, in the audio service. A failed load turns into an expand
 * request. Loaded and expanded playlists both take the saved repeat and shuffle modes, rebuild the
 * list and mode icons, and are handed to the service. Only the loaded path saves the playlist
 * again and refreshes the seek bar. The expanded path and an expanding error stop the refresh
 * spinner.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63354$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63354 activity;

    public Audio63354$PlaylistManagerReceiver(Audio63354 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old
            // playlist. It is true when the service has no playlist or already holds one equal to
            // it, and false while the service is unbound.
            boolean playTrack = activity.audioService != null && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes come from preferences, so the user's stored choice overrides whatever the
            // loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // Shared static handoff that expandPlaylist and savePlaylist set. A null value leaves
            // the activity's playlist untouched.
            Playlist playlist = Audio63354_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.attachPlaylistToService(activity.playlist);
                activity.restoreListView(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Writes the loaded playlist back through the manager; the PLAYLIST_SAVED reply is
                // ignored below.
                activity.savePlaylist();
                if (playTrack == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                if (activity.audioService != null) {
                    // A service paused on this playlist gets the blinking elapsed time that a
                    // Paused broadcast would have started.
                    if (activity.isPlaylistPlaying() == true &&
                        activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressTicker != null) {
                            activity.progressTicker.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist.
            activity.expandPlaylist();
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playTrack = activity.audioService != null && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist playlist = Audio63354_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.attachPlaylistToService(activity.playlist);
                activity.restoreListView(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                if (playTrack == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no playlist came back, so the spinner started by expandPlaylist stops
            // here in either case.
            activity.hideRefreshProgress();
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws IllegalArgumentException on an unknown name. Only ERROR_EXPANDING
                // changes the screen.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
