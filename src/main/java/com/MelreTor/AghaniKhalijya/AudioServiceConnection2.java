/*
 * Connects Audio63313 to the playback service and brings both sides into agreement. The service is
 * taken from the ServiceBinder and the seek bar is refreshed. If playback is paused, the time
 * blink starts. The two playlists are then reconciled before any pending first-track play runs,
 * and the indicators are updated last.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio63313 activity;

    AudioServiceConnection2(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio63313.isDebugEnabled();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio63313.startBlinking(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist returnedPlaylist = activity.audioService.getPlaylist();
            // An empty or absent service playlist receives the activity's playlist. If both hold
            // the same tracks, the activity adopts the service's instance and rebinds the adapter
            // to it. Otherwise neither playlist is replaced.
            if (returnedPlaylist == null || returnedPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            } else if (activity.playlist.hasSameTracks(returnedPlaylist)) {
                activity.playlist = returnedPlaylist;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(returnedPlaylist);
                }
            }
            activity.getPlaylistMode();
            // The pending start runs only after the playlist is settled, and the flag is then
            // cleared so it fires once.
            if (activity.pendingSync) {
                Audio63313.playFirstTrack(activity);
                Audio63313.clearPendingSync(activity);
            }
        }
        Audio63313.updateIndicators(activity);
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the bound flag is reset here.
        activity.serviceBound = false;
    }
}
