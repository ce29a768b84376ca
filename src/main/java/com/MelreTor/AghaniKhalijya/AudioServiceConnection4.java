/*
 * Runs when Audio63343 binds to AudioService. It stores the service and refreshes the seek bar and
 * blink state, then reconciles playlists before any pending auto-play. If the service already
 * holds a non-empty playlist with the same tracks, the activity and its adapter switch to that
 * object; a null or empty one is given the activity's playlist. A non-empty playlist with
 * different tracks is left as it is. Indicators are updated last in every case.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63343 to the playback service and reconciles their playlists.
 */
final class AudioServiceConnection4 implements ServiceConnection {

    private final Audio63343 activity;

    AudioServiceConnection4(Audio63343 a) {
        activity = a;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is expected to be a ServiceBinder wrapping the AudioService.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        // Set only here and cleared on disconnect.
        activity.isBound = true;
        activity.updateSeekBar();
        Audio63343.access$3900();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            // A paused service makes the screen blink at once.
            Audio63343.startBlinking(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A non-empty service playlist with the same tracks is adopted, so the list shows the
            // object the service plays. A null or empty one is given the activity's playlist.
            if (p != null && p.size() != 0) {
                if (activity.playlist.hasSameTracks(p)) {
                    activity.playlist = p;
                    // refresh copies the service's state into the adopted playlist, and then the
                    // activity's mode is pushed to the service.
                    activity.audioService.refresh();
                    activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                    Audio63343.access$4600();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(p);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                // With auto-play set, this refresh may start the current track of the playlist
                // just handed over.
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            }
            Audio63343.access$4600();
            // A pending auto-play runs only after the playlists are reconciled.
            if (activity.pendingAutoPlay) {
                Audio63343.playFirstTrack(activity);
                Audio63343.clearPendingAutoPlay(activity);
            }
        }
        Audio63343.updateIndicators(activity);
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        activity.isBound = false;
    }
}
