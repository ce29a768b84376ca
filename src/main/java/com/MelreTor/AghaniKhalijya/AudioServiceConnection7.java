/*
 * Connects Audio63369 to the playback service and lines up the two playlists once the binding
 * arrives. On connect it stores the service, sets the bound flag, updates the seek bar and resets
 * progress, and shows the paused look if the service is paused. If the service has no tracks, it
 * receives the activity's playlist. If the service holds the same tracks, the activity adopts the
 * service's playlist instead. Disconnecting only clears the bound flag and leaves the service
 * reference set.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection7 implements ServiceConnection {

    final Audio63369 activity;

    AudioServiceConnection7(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so the bound service must hand back that type; any
        // other binder throws ClassCastException here.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio63369.resetProgressState();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.showPausedState();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A null or empty service playlist gets the activity's list. A non-empty list with
            // different tracks is left alone, and the mode is not pushed in that case.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            } else if (activity.playlist.hasSameTracks(playlist)) {
                // With matching tracks, the service's instance replaces the activity's, and the
                // list adapter is pointed at it, so the screen and the service share one object.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            activity.getPlaylistMode();
            // Queue and selection are restored only when the activity has set needsPlaylistSync.
            if (activity.needsPlaylistSync) {
                activity.restoreQueue();
                activity.restoreSelection();
            }
        }
        // Runs on every connect, whether or not the activity had a playlist.
        activity.onConnectionReady();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
