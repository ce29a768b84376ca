/*
 * Connects Audio65222 to AudioService. On connect it stores the service, sets serviceBound and
 * refreshes the progress UI, then starts the time blink when playback is paused. It then
 * reconciles the playlists so the screen and the service share one object, and finally redraws the
 * shuffle and repeat indicators. On disconnect only serviceBound is cleared. The service pointer
 * is written before anything reads it, so every later call uses the new service.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Adopts the bound audio service and reconciles its playlist with the local one.
 */
final class AudioServiceConnection65222 implements ServiceConnection {

	/**
	 * Keeps the activity whose fields both callbacks read and write.
	 */
	AudioServiceConnection65222(Audio65222 a) { audio = a; }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = ((AudioService) ((ServiceBinder) service).getService());
		audio.serviceBound = true;
		audio.updateProgressUi();

		// A paused state is shown by the blinking ticker; the ticker is null-checked because the
		// screen may not have built it yet.
		if (audio.audioService.getState() == PlaybackState.Paused && audio.progressTicker != null) {
			audio.progressTicker.startBlinking();
		}

		if (audio.playlist != null && audio.audioService != null) {
			Playlist pl = audio.audioService.getPlaylist();

			// A non-empty service playlist with the same tracks replaces ours, so the list shows
			// the service's object. An empty or missing one is given ours.
			if (pl != null && pl.size() != 0) {
				// If the tracks differ, neither side changes and the service keeps its own list.
				if (audio.playlist.hasSameTracks(pl)) {
					audio.playlist = pl;
					audio.audioService.refresh();
					audio.audioService.setPlaylistMode(audio.getShuffleMode());
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

					if (adapter != null)
						adapter.setPlaylist(pl);
				}
			} else {
				// The service takes the local playlist first; refresh and the shuffle mode are
				// applied after it, in that order.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setPlaylistMode(audio.getShuffleMode());
			}

			// A pending track sync starts once the service is there.
			if (audio.selectionPending) {
				audio.updateList(audio.getListView());
			}
		}

		// Runs on every connection, even when no local playlist exists.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the bound flag is cleared. audioService keeps its last reference.
		audio.serviceBound = false;
	}

	final Audio65222 audio;
}
