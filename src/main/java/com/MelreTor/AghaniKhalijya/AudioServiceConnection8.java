package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links an Audio63374 screen to the playback service. On connect it stores the service, refreshes
 * the seek bar and playback view, and reconciles playlists. A missing or empty service playlist is
 * replaced by the screen's, and one with the same tracks is adopted by the screen and its adapter.
 * Mode indicators are refreshed at the end. Disconnect only clears isServiceBound.
 */
final class AudioServiceConnection8 implements ServiceConnection {
	final Audio63374 activity;
	
    AudioServiceConnection8(Audio63374 audio63374) {
    	activity = audio63374;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.isServiceBound = true;
        activity.updateSeekBar();
        activity.resetPlaybackView();
        if(activity.audioService.getState() == PlaybackState.Paused) {
            // A paused service stops the position ticker, so the time display stays fixed.
            Audio63374.stopPositionTicker(activity);
        }
        if(activity.playlist != null && activity.audioService != null) {
            Playlist playlist1 = activity.audioService.getPlaylist();
            if(playlist1 == null || playlist1.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            } else
            if(activity.playlist.hasSameTracks(playlist1)) {
                activity.playlist = playlist1;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist1);
            }
            activity.getPlaylistMode();
            // Auto-play and the pending seek run only after reconciliation, so they target the
            // playlist the service holds.
            if(activity.pendingAutoPlay) {
                Audio63374.playFirstTrack(activity);
                activity.applyPendingSeek();
            }
        }
        Audio63374.updateModeIndicators(activity);
    }

	public final void onServiceDisconnected(ComponentName componentname) {
        activity.isServiceBound = false;
    }
}
