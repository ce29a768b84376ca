/*
 * On bind, the connection stores the playback service, marks the activity bound, refreshes the
 * seek bar, and starts blinking if the service is paused. It then reconciles the activity's and
 * the service's playlists and updates indicators. A pending selection sync plays the first track
 * once the playlists are aligned. Disconnect only clears serviceBound and leaves audioService set.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

    private final Audio63371 activity;

    PlaybackServiceConnection(Audio63371 a) {
        activity = a;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio63371.isDebugEnabled();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio63371.startBlinking(activity);
        }
        // audioService was just assigned, so this check fails only when getService returned null
        // or the activity has no playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // If the service has a non-empty playlist, the activity takes it only when
            // it holds the same tracks. If the service's playlist is null or empty, the service is
            // given the activity's playlist.
            if (p != null && p.size() != 0) {
                if (activity.playlist.hasSameTracks(p)) {
                    // Adopting the service's instance makes the activity and its adapter hold the
                    // same playlist object the service plays from.
                    activity.playlist = p;
                    activity.audioService.refresh();
                    activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                    activity.getPlaylistMode();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(p);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            }
            activity.getPlaylistMode();
            // needsSelectionSync is cleared right after, so the first track is played once per
            // pending request.
            if (activity.needsSelectionSync) {
                Audio63371.playFirstTrack(activity);
                Audio63371.clearPendingSync(activity);
            }
        }
        Audio63371.updateIndicators(activity);
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
