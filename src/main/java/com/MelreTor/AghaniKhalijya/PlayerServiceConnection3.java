/*
 * Binds the activity to the playback service and reconciles playlists on connect. The service gets
 * the activity's playlist if it has none, or the activity adopts the service's playlist when both
 * hold the same tracks. The seek bar, controls and paused state are refreshed first, and any
 * pending scroll to the current track runs at the end.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio65215 activity;

    PlayerServiceConnection3(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.connected = true;
        activity.updateSeekBar();
        Audio65215.refreshPlaybackControls();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio65215.updatePausedState(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                // Service doesn't have a playlist yet - set it
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getShuffleMode());
            } else {
                // Service already has a playlist, reuse it
                if (activity.playlist.hasSameTracks(currentPlaylist)) {
                    // Sharing the service's object makes the activity, its list adapter and the
                    // service all use one playlist.
                    activity.playlist = currentPlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setPlaylistMode(activity.getShuffleMode());
                    activity.getShuffleMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            }
            activity.getShuffleMode();
            // The scroll only runs when needsSync is set, and clearPendingScroll follows it.
            if (activity.needsSync) {
                Audio65215.scrollToCurrentTrack(activity);
                Audio65215.clearPendingScroll(activity);
            }
        }
        Audio65215.onServiceBound(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioService is not cleared; only the connected flag marks the loss.
        activity.connected = false;
    }
}
