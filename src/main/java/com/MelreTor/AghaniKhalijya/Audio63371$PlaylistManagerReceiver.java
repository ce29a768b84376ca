/*
 * Reacts to playlist manager broadcasts for an Audio63371 activity. A loaded or expanded playlist
 * is fetched from Audio63371_PlaylistManager and given the activity's current repeat and playlist
 * modes. It is then installed in the activity, synced and shown in the list, and handed to the
 * audio service when the service held no playlist or the activity's previous one. A failed load
 * starts an expansion, and the later PLAYLIST_EXPANDED or ERROR broadcast hides the progress
 * indicator. Both success paths rely on the static getPlaylist result; when that is null, the
 * activity is left unchanged.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to an Audio63371 activity: it installs loaded or expanded
 * playlists and hides progress when expansion ends or fails.
 */
public class Audio63371$PlaylistManagerReceiver extends BroadcastReceiver {
    
    /** The enclosing activity */
    final Audio63371 activity;
    
    public Audio63371$PlaylistManagerReceiver (Audio63371 activity) {
        super();
        this.activity = activity;
    }
    
    /**
     * Called when a new Intent is being broadcast
     *
     * @param context the context for the broadcast
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.MelreTor.AghaniKhalijya.Audio63371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The flag starts true and is cleared when no service is bound, or when the service
            // holds a playlist other than the activity's current one. A service whose playlist is
            // null still receives the new playlist.
            boolean mustUpdateService = true;
            
            // Decided against the playlist held before this broadcast replaces it. A service
            // playing a different playlist is not handed the new one.
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                mustUpdateService = false;
            
            // The stored modes are read before the new playlist is installed and then applied to
            // it.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // A null result skips every update for this broadcast, including the save.
            Playlist playlist = Audio63371_PlaylistManager.getPlaylist();
            
            if (playlist != null) {
                // The field is assigned first so that syncServicePlaylist, refreshList and
                // savePlaylist all work on the new playlist.
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                // Synchronize this with the audio service
                activity.syncServicePlaylist(activity.playlist);
                
                activity.refreshList(activity.getListView());
                // Update the playlist mode
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                // Update the repeat mode
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded playlist is saved again straight away.
                activity.savePlaylist();

                // If it was used for the service, sync it with the new
                // playlist
                if (mustUpdateService && activity.audioService != null) {
                    // setPlaylist is followed by refresh, so the service acts on the playlist it
                    // was just given.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                // Update the seek bar
                activity.updateSeekBar();
                // Stop the timer if paused
                if (activity.audioService != null
                        && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    // The blinking pause display is set again only when the bound service is
                    // paused on this playlist; otherwise the timer is left as it was.
                    if (activity.progressTimer != null) {
                        activity.progressTimer.startBlinking();
                    }
                }
            }
        } else if ("com.MelreTor.AghaniKhalijya.Audio63371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand, don't just load
            activity.expandPlaylist();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This branch repeats the loaded branch step for step, except that it does not save
            // the playlist, update the seek bar or restore the pause blink.
            boolean mustUpdateService = true;
            
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                mustUpdateService = false;
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio63371_PlaylistManager.getPlaylist();
            
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                // Synchronize this with the audio service
                activity.syncServicePlaylist(activity.playlist);
                
                activity.refreshList(activity.getListView());
                // Update the playlist mode
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                // Update the repeat mode
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // If it was used for the service, sync it with the new
                // playlist
                if (mustUpdateService && activity.audioService != null) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // Progress is hidden even when no playlist came back.
            activity.hideProgress();
        } else if ("com.MelreTor.AghaniKhalijya.Audio63371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.MelreTor.AghaniKhalijya.Audio63371.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A broadcast without a STATUS extra is ignored.
            String status = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
            
            if (status != null) {
                PlaylistStatus error;
                boolean isPlaylistError = false;
                
                // An unknown status name makes valueOf throw IllegalArgumentException.
                error = PlaylistStatus.valueOf(status);
                
                // Any status other than ERROR_EXPANDING leaves the progress indicator as it was.
                switch (error)
                {
                    // Only ERROR_EXPANDING hides the progress indicator.
                    case ERROR_EXPANDING:
                        isPlaylistError = true;
                        break;
                    
                    default:
                        break;
                }
                
                // Hide the progress indicator if expanding failed
                if (isPlaylistError) {
                    // Hiding the progress here closes the expansion that PLAYLIST_NOT_LOADED
                    // started, even though it failed.
                    activity.hideProgress();
                }
            }
        }
    }
}
