/*
 * Connects Audio63354 to the player service and lines up the activity's playlist with the
 * service's. On connect it stores the service, marks it bound, updates the seek bar and status,
 * and calls resumePlayback if the service is paused. A null or empty service playlist is filled
 * from the activity. A matching one replaces the activity's copy. The connection always ends by
 * telling the activity that startup is complete.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnection2 implements ServiceConnection {
	final Audio63354 activity;

	PlayerServiceConnection2(Audio63354 audio63354) {
		activity = audio63354;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname,
			IBinder ibinder) {
		activity.audioService = (AudioService) ((ServiceBinder) ibinder)
				.getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio63354.refreshStatus();
		if (activity.audioService.getState() == PlaybackState.Paused) {
			Audio63354.resumePlayback(activity);
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			// With no tracks in the service, the activity's playlist is pushed together with the
			// shuffle mode.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getShuffleMode());
			} else if (activity.playlist.hasSameTracks(playlist)) {
				// After hasSameTracks returns true, the activity and the adapter switch to the
				// service's playlist object.
				activity.playlist = playlist;
				activity.audioService.refresh();
				activity.audioService.setPlaylistMode(activity.getShuffleMode());
				activity.getShuffleMode();
				ListAdapter listadapter = activity.getListAdapter();
				if (listadapter != null) {
					((PlaylistAdapter) listadapter).setPlaylist(playlist);
				}
			}
			activity.getShuffleMode();
			// refreshPending triggers a playlist sync followed by the post-sync refresh.
			if (activity.refreshPending) {
				Audio63354.syncPlaylist(activity);
				Audio63354.refreshAfterSync(activity);
			}
		}
		// This runs even when the activity has no playlist.
		Audio63354.onStartupComplete(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		// Disconnect clears only serviceBound and leaves the stored service reference set.
		activity.serviceBound = false;
	}
}
