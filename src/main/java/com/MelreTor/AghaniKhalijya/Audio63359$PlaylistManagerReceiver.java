/*
 * Reacts to the playlist manager service's broadcasts for the Audio63359 screen. A loaded or
 * expanded playlist is taken from Audio63359_PlaylistManager's static current playlist, given the
 * repeat and shuffle modes from the preferences, bound to the list and, when the service was on
 * the same list or none, handed to the audio service. A failed load starts an expansion from the
 * track resources instead. The refresh spinner is stopped when expansion ends or reports
 * ERROR_EXPANDING.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63359$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63359 activity;

	public Audio63359$PlaylistManagerReceiver(Audio63359 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean match = false;
		String action = intent.getAction();
		if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// match is computed before the activity's playlist field is replaced: the service gets
			// the new list only if it had none or was playing the old one, so playback of an
			// unrelated list is not taken over.
			match = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes come from the stored settings, so they override whatever the loaded file
			// held.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist pm = Audio63359_PlaylistManager.getCurrentPlaylist();
			if (pm != null) {
				activity.playlist = pm;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncPlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				activity.updateIndicators();
				// Only the load path saves the list back; expandPlaylist instead passes
				// SAVE_AFTER_EXPANDING to the manager.
				activity.savePlaylist();
				if (match) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// updateSeekBar restarts the time display, so a paused service needs the blink
				// turned back on afterwards.
				if (activity.audioService != null && activity.isPlayingPlaylist())
					if (activity.audioService.getState() == PlaybackState.Paused)
						activity.stopProgressUpdates();
			}
		} else if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to expanding the list from the resource arrays, which shows
			// the refresh spinner.
			activity.expandPlaylist();
			} else if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				match = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist pm = Audio63359_PlaylistManager.getCurrentPlaylist();
				if (pm != null) {
					activity.playlist = pm;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncPlaylist(activity.playlist);
					activity.bindListAdapter(activity.getListView());
					activity.updateIndicators();
					if (match) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if (!"com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.ERROR".equals(action)) {
					String value = intent
							.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
					if (value != null) {
						// valueOf throws IllegalArgumentException for a status name that is not a
						// PlaylistStatus constant.
						PlaylistStatus status = PlaylistStatus.valueOf(value);
						switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						}
					}
				}
			}
	}
}
