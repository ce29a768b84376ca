/*
 * Links the Audio63325 screen to its bound AudioService. On connect it stores the service,
 * refreshes the seek bar and playback views, then reconciles playlists: an empty service list is
 * filled from the screen, while one with the same tracks replaces the screen's list and adapter
 * data. A pending playlist sync then runs before the list position is restored, and
 * onAudioConnected ends the sequence. Disconnect only clears serviceBound.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
	final Audio63325 activity;

	AudioServiceConnection3(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		activity.refreshPlaybackUi();
		// A service that is already paused when the bind completes gets handlePausedState, so the
		// screen shows the pause at once.
		if (activity.audioService.getState() == PlaybackState.Paused)
			activity.handlePausedState();
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A missing or empty service playlist is filled from the screen. Otherwise, when
			// it holds the same tracks, the screen and its adapter take the service's list.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getPlaybackMode());
			} else if (activity.playlist.hasSameTracks(servicePlaylist)) {
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getPlaybackMode());
				activity.getPlaybackMode();
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			activity.getPlaybackMode();
			// This check sits inside the playlist branch, so a null screen playlist skips the
			// pending sync entirely.
			if (activity.pendingPlaylistSync) {
				activity.syncPendingPlaylist();
				activity.restoreListPosition();
			}
		}
		activity.onAudioConnected();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		activity.serviceBound = false;
	}
}
