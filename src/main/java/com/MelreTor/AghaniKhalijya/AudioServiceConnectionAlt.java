/*
 * Links the Audio63339 screen to its bound AudioService. On connect it stores the service,
 * refreshes the seek bar and playback views, and starts the position blink if playback is paused.
 * Playlists are then reconciled: an empty service list is filled from the screen, and one with the
 * same tracks replaces the screen's list and adapter data. A pending sync restarts playback and
 * restores the list position, and mode indicators update last; disconnect only clears
 * serviceBound.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
	final Audio63339 activity;

	AudioServiceConnectionAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		activity.refreshPlaybackUi();
		if (activity.audioService.getState() == PlaybackState.Paused)
			activity.startPositionBlink();
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A missing or empty service playlist is filled from the screen. Otherwise, when
			// the service holds the same tracks, the screen and adapter adopt the service's list.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getPlaylistMode());
			} else if (activity.playlist.hasSameTracks(servicePlaylist)) {
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getPlaylistMode());
				activity.getPlaylistMode();
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			activity.getPlaylistMode();
			if (activity.pendingPlaylistSync) {
				// A pending sync starts playback at the first track, index 0, before the list
				// position is restored.
				activity.playTrack(0);
				activity.restoreListPosition();
			}
		}
		activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		activity.serviceBound = false;
	}
}
