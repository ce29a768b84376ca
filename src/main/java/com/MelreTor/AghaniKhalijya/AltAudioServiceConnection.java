/*
 * Links an Audio63375 screen to the playback service. On connect it stores the service, refreshes
 * the seek bar and playback view, and then reconciles the screen's playlist with the service's. If
 * the service playlist is missing or empty, the screen's playlist replaces it. If it has the same
 * tracks, the screen and its adapter adopt it. Disconnect only clears the connected flag.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioServiceConnection implements ServiceConnection {
	final Audio63375 activity;
	
    AltAudioServiceConnection(Audio63375 audio63375) {
    	activity = audio63375;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // Expects a ServiceBinder whose service is an AudioService; any other binder type throws
        // ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        activity.resetPlaybackView();
        if(activity.audioService.getState() == PlaybackState.Paused) {
            activity.showPausedState();
        }
        if(activity.playlist != null && activity.audioService != null) {
            Playlist playlist1 = activity.audioService.getPlaylist();
            // The service has nothing loaded, so the screen's playlist is pushed in and the mode
            // from getShuffleMode is applied.
            if(playlist1 == null || playlist1.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getShuffleMode());
            } else
            if(activity.playlist.hasSameTracks(playlist1)) {
                activity.playlist = playlist1;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getShuffleMode());
                activity.getShuffleMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist1);
            }
            activity.getShuffleMode();
            // The pending scroll and seek run only after the playlists have been reconciled, so
            // they act on the playlist the service will play.
            if(activity.pendingScrollToCurrent) {
                activity.applyPendingScrollToCurrent();
                activity.applyPendingSeek();
            }
        }
        // Runs on every connect, including when the screen has no playlist.
        activity.finishServiceSetup();
    }

	public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceConnected = false;
    }
}
