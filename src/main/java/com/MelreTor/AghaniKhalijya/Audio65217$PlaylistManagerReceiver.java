/*
 * Applies the playlist manager's results to one Audio65217 activity. On a load or an expansion it
 * takes the manager's current playlist, keeps the activity's repeat and shuffle modes on it, syncs
 * it into the audio service and binds it to the list. A failed load starts an expansion instead. A
 * finished expansion, or an expansion error, hides the refresh spinner that expandPlaylist showed.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65217$PlaylistManagerReceiver 
extends BroadcastReceiver {
	final Audio65217 audio;
	
	public Audio65217$PlaylistManagerReceiver(Audio65217 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
				"com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean loaded = "com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			// Computed before audio.playlist is replaced, so it compares the service's playlist
			// with the old one; a service holding no playlist also counts as a match, but no bound
			// service does not.
			boolean playlistMatches = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode playlistMode = audio.getPlaylistMode();
			Playlist newPlaylist = Audio65217_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.playlist = newPlaylist;
				// The modes come from the activity's getters, which read the stored preferences,
				// so a playlist built by the manager keeps the user's settings.
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(playlistMode);
				audio.syncPlaylist(audio.playlist);
				audio.updateListAdapter(audio.getListView());
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());
				if (loaded) {
					// Only a plain load is saved here; expandPlaylist already asks the manager to
					// save after expanding through SAVE_AFTER_EXPANDING.
					audio.savePlaylist();
				}
				if (playlistMatches) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
				if (loaded) {
					audio.updateSeekBar();
					if (audio.audioService != null && audio.isPlayingPlaylist()) {
						PlaybackState playbackState = audio.audioService.getState();
			    		switch (playbackState) {
			    		case Preparing:
			    			break;
			    		case Playing:
			    			break;
			    		case Paused:
			    			// After a load, a paused service gets the time label blinking again,
			    			// as the Paused case of the audio receiver does.
			    			if (audio.progressTicker != null) audio.progressTicker.startBlinking();
			    			break;
			    		case Stopped:
			    			break;
			    		}
					}
				}
			}
			// The spinner was shown by expandPlaylist, so it is hidden when the expansion result
			// arrives, even if no playlist came back.
			if (!loaded) {
				audio.hideRefreshProgress();
			}
		} else if ("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved playlist could be loaded, the playlist is built again from the track
			// resources by expanding.
			audio.expandPlaylist();
		} else if ("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS"); 
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a status name outside
				// PlaylistStatus.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
