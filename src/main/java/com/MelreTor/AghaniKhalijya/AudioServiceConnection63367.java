package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Adopts the bound audio service and reconciles its playlist with the local one.
 */
final class AudioServiceConnection63367 implements ServiceConnection {
	
	AudioServiceConnection63367(Audio63367 a) { audio = a; }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = ((AudioService) ((ServiceBinder) service).getService());
		audio.serviceBound = true;
		audio.refreshSeekBar();
		
		// Update UI with the service's properties.
		Audio63367.resetProgressState();
		
		if (audio.audioService.getState() == PlaybackState.Paused) {
			Audio63367.startTimeBlink(audio);
		}

		if ( audio.playlist != null && audio.audioService != null) {
			// Replace default application playlist with service's own playlist.
			Playlist pl = audio.audioService.getPlaylist();
			
			// A non-empty service playlist with the same tracks replaces the local one. An empty or
			// missing one is handed the local playlist.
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
				Audio63367.playFirstTrack(audio);
				Audio63367.clearPlaylistSync(audio);
			}
		}
		
		// Runs on every connection, even when no local playlist exists.
		Audio63367.updateModeIndicators(audio);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the bound flag is cleared. audioService keeps its last reference.
		audio.serviceBound = false;
	}
	
	final Audio63367 audio;
}
