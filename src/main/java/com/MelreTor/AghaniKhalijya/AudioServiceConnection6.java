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
		Audio63364.updateControls();
		
		if (audio.audioService.getState() == PlaybackState.Paused) {
			audio.showPausedState();
		}

		if ( audio.playlist != null && audio.audioService != null) {
			// Replace default application playlist with service's own playlist.
			Playlist pl = audio.audioService.getPlaylist();
			
			// A non-empty service playlist replaces the local one when they differ. Otherwise the
			// local playlist is handed to the service.
			if (pl != null && pl.size() != 0) {
				if (audio.playlist.isDifferent(pl)) {
					audio.playlist = pl;
					audio.audioService.prepare();
					audio.audioService.setPosition(Audio63364.updatePlaylistPosition());
					
					Audio63364.updatePlaylistPosition();
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if (adapter != null) 
						adapter.setPlaylist(pl);
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.prepare();
				audio.audioService.setPosition(Audio63364.updatePlaylistPosition());
			}
			
			Audio63364.updatePlaylistPosition();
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
