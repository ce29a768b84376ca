/*
 * Applies the playlist manager's results to the screen. A loaded or expanded playlist replaces the
 * activity's, takes the saved shuffle and repeat modes, is synced into the audio service and shown
 * in the list. A failed load starts an expansion from the track resources, and an expansion error
 * only hides the progress indicator. The playlist itself travels through the static
 * Audio63369_PlaylistManager.getPlaylist, not through the intent.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63369$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio63369 activity;
    
    public Audio63369$PlaylistManagerReceiver(Audio63369 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Recomputed for each loaded or expanded broadcast before activity.playlist is replaced.
        // It ends true only when the service exists and holds no playlist or the same playlist as
        // the screen's old one; without a service it ends false.
        boolean stopBeforeReplay = true;
        String action = intent.getAction();
        
        if ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (activity.audioService == null)
                stopBeforeReplay = false;
            else if (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                stopBeforeReplay = true;
            else
                stopBeforeReplay = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // If the manager holds no playlist, the screen keeps its old one and nothing else
            // happens.
            Playlist playlist = Audio63369_PlaylistManager.getPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist moves the service's current track onto the new playlist. The
                // later stopBeforeReplay branch can only run with a non-null service, because the
                // flag is false when there is none.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // A freshly loaded playlist is written back through the manager.
                activity.savePlaylist();
                if (stopBeforeReplay) {
                    // Hand the new playlist to the service
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // A paused service keeps the elapsed time blinking after the reload.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
                        activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater.startBlinking();
                    }
                }
            }
        } else if ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was saved, so the playlist is built anew from the track resources.
            activity.expandPlaylist();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null)
                stopBeforeReplay = false;
            else if (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                stopBeforeReplay = true;
            else
                stopBeforeReplay = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio63369_PlaylistManager.getPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // No save here: expandPlaylist already asks the manager to save after expanding.
                if (stopBeforeReplay) {
                    // Hand the new playlist to the service
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no playlist came back, so the progress indicator never stays on.
            activity.hideExpandingProgress();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Currently a no-op
        } else if ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");

            if (message != null) {
                // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(message);

                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideExpandingProgress();
                    break;
                default:
                    break;
                }
            }                
        }
    }
}
