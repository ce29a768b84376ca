package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Adopts the bound audio service and reconciles its playlist with the local one.
 */
final class AudioServiceConnection6 implements ServiceConnection {
	
	AudioServiceConnection6(Audio63364 a) { audio = a; }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = ((AudioService) ((ServiceBinder) service).getService());
		audio.isServiceBound = true;
		audio.updateSeekBar();
		
		// Update UI with the service's properties.
		Audio63364.isStartupEnabled();
		
		if (audio.audioService.getState() == PlaybackState.Paused) {
			audio.progressTracker.startBlinking();
		}

		if ( audio.playlist != null && audio.audioService != null) {
			// Replace default application playlist with service's own playlist.
			Playlist pl = audio.audioService.getPlaylist();
			
			// A non-empty service playlist with the same tracks replaces the local one. An empty
			// one is handed the local playlist.
			if (pl != null && pl.size() != 0) {
				if (audio.playlist.hasSameTracks(pl)) {
					audio.playlist = pl;
					audio.audioService.refresh();
					audio.audioService.setPlaylistMode(audio.getPlaylistMode());
					
					audio.getPlaylistMode();
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if (adapter != null) 
						adapter.setPlaylist(pl);
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setPlaylistMode(audio.getPlaylistMode());
			}
			
			audio.getPlaylistMode();
			if (audio.needsPlaylistSync) {
				audio.syncPlaylist();
				audio.syncPlaybackState();
			}
		}
		
		// Runs on every connection, even when no local playlist exists.
		audio.onAudioServiceReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the bound flag is cleared. audioService keeps its last reference.
		audio.isServiceBound = false;
	}
	
	final Audio63364 audio;
}
