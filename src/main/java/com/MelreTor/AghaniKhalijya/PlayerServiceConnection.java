/*
 * Connects Audio63350 to the player service and reconciles their playlists. On connect it stores
 * the service, marks it bound, updates the seek bar and status, and starts blinking if playback is
 * paused. A service with no playlist, or an empty one, is given the activity's playlist and mode.
 * If the service holds the same tracks, the activity and its adapter adopt the service's playlist
 * object. A different playlist is left in place.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio63350 activity;

    PlayerServiceConnection(Audio63350 audio63350) {
        activity = audio63350;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio63350.refreshStatus();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.startBlinking();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service playlist takes the activity's list, followed by refresh and the
            // current playlist mode.
            if (playlist == null || playlist.size() == 0) {
            	activity.audioService.setPlaylist(activity.playlist);
            	activity.audioService.refresh();
            	activity.audioService.setPlaylistMode(activity.getPlaylistMode());
             } else if (activity.playlist.hasSameTracks(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                ListAdapter listadapter = activity.getListAdapter();
                if (listadapter != null) {
                	((PlaylistAdapter) listadapter).setPlaylist(playlist);
                }
            }
            activity.getPlaylistMode();
            // A pending sync plays the first track and then runs the refresh that follows a sync.
            if (activity.needsPlaylistSync) {
            	activity.playFirstTrack();
            	Audio63350.refreshAfterSync(activity);
            }
        }
        // Indicators are updated whether or not a playlist was present.
        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the bound flag is cleared; the audioService reference stays as it was.
        activity.serviceBound = false;
    }
}
