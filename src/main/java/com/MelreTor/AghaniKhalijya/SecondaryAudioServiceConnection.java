/*
 * On bind, stores the audio service, refreshes the seek bar and UI, and reconciles playlists. An
 * empty service playlist receives the activity's playlist. A service playlist with the same tracks
 * replaces the activity's and is handed to the adapter. A service playlist with different tracks
 * is left untouched. A pending sync is applied last. On disconnect only serviceBound is cleared.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryAudioServiceConnection implements ServiceConnection {
	// instance fields
	final Audio63359 activity;

	// constructors
	SecondaryAudioServiceConnection(Audio63359 activity) {
		this.activity = activity;
	}

	// implementation of the ServiceConnection interface
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService) (((ServiceBinder) service).getService());
		activity.serviceBound = true;
		activity.updateSeekBar();
		activity.refreshPlaybackUi();

		// A paused service needs no per-second progress loop.
		if (activity.audioService.getState() == PlaybackState.Paused)
			activity.stopProgressUpdates();

		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist playlist = activity.audioService.getPlaylist();
			// Null and empty both count as having no playlist, so the activity's playlist is
			// pushed to the service.
			if ((playlist == null) || (playlist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getPlaylistMode());
			} else {
				if (activity.playlist.hasSameTracks(playlist)) {
					activity.playlist = playlist;
					activity.audioService.refresh();
					activity.audioService.setPlaylistMode(activity.getPlaylistMode());
					activity.getPlaylistMode();
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
			}
			activity.getPlaylistMode();
			// Deferred playlist state is applied only after the playlists have been reconciled.
			if (activity.pendingPlaylistSync) {
				Audio63359.restorePendingState(activity);
				Audio63359.refreshPendingPlaylist(activity);
			}
		}
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
	}
}
