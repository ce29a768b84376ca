/*
 * When the audio service binds, the activity stores the service, marks it bound, refreshes the
 * seek bar and starts the blink if playback is paused. It then reconciles the playlists. The
 * service's list replaces the activity's when both hold the same tracks. An empty or missing
 * service list instead receives the activity's list. Either way the service is refreshed and given
 * the current shuffle mode. Only after that does a pending refresh start the first track, and the
 * shuffle and repeat icons are redrawn last.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63318 to the audio service and reconciles the two playlists.
 */
final class Audio63318$AudioServiceConnection implements ServiceConnection {
    final Audio63318 activity;

    Audio63318$AudioServiceConnection(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder; any other binder makes this cast throw
        // ClassCastException.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        // A paused service makes the elapsed time blink.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.progressHandler.startBlinking();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist with the same tracks is adopted, so the list shows the
            // object the service plays. A null or empty one is given this activity's playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // When the tracks differ, nothing changes: the service keeps its own list and the
                // activity keeps its own, with no refresh or mode update.
                if (activity.playlist.hasSameTracks(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setPlaylistMode(activity.getShuffleMode());
                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getShuffleMode());
            }

            // A pending refresh runs only after the playlists are reconciled.
            if (activity.needsListRefresh) {
                Audio63318.playFirstTrack(activity);
                // The flag is cleared after the track starts, so each pending request plays the
                // first track once.
                activity.needsListRefresh = false;
            }
        }

        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
