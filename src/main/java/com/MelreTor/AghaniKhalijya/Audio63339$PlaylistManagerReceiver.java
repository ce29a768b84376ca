/*
 * Reacts to the playlist manager's broadcasts on behalf of the activity. A loaded or expanded
 * playlist replaces the activity's playlist, takes the repeat and shuffle modes from preferences,
 * is synced to the audio service and redrawn. A failed load asks for an expansion instead. The
 * load branch also saves the playlist and refreshes the seek bar and pause blink, while the expand
 * branch and an ERROR_EXPANDING error hide the refresh progress. The playlist is taken from the
 * manager's static current playlist, not from the intent.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63339$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63339 activity;

	public Audio63339$PlaylistManagerReceiver(Audio63339 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			
			// Worked out before activity.playlist is replaced, so it compares the service's list
			// with the old one; a service without a playlist counts as playing it.
			boolean isPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist));
			
			// Repeat and shuffle come from preferences and override whatever modes the loaded
			// playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio63339_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				activity.savePlaylist();
				// syncServicePlaylist returns early when the service holds a different playlist;
				// this second hand-over runs only when the old list was the one playing.
				if (isPlayingPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if (activity.audioService != null
						&& activity.isPlayingCurrentPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.startPositionBlink();
				}
			}
		} else if ("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no saved playlist to load, the manager is asked to build it from the resource
			// arrays instead.
			activity.expandPlaylist();
		} else if ("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean isPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio63339_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (isPlayingPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			activity.hideRefreshProgress();
		} else if ("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on a status name outside PlaylistStatus; of the known statuses
				// only ERROR_EXPANDING has an effect here.
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
