/*
 * Installs playlists that the playlist manager service reports as loaded or expanded. The
 * manager's list replaces the activity's list, takes the stored repeat and shuffle modes, is
 * synced with the audio service and redraws the list and mode indicators. It is pushed to the
 * service when the service had no list or was playing the activity's old one. A not-loaded report
 * starts an expansion, and an expansion or an expanding error ends the refresh spinner.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63367$PlaylistManagerReceiver
extends BroadcastReceiver
{
	final Audio63367 activity;

	public Audio63367$PlaylistManagerReceiver(Audio63367 a)
	{
		this.activity = a;
	}

	/** This is called by PlaylistManager */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean flag = false;
		// The flag is worked out before activity.playlist is replaced, since it compares the
		// service's list with the list the screen showed until now; it stays false while the
		// service is unbound.
		if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Save playback state (but not position) and apply it to the new list
			
			if (activity.audioService != null)
				flag = ((activity.audioService.getPlaylist() == null)
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) ? true : false;

			// Modes are read before the swap; getRepeatMode and getPlaylistMode prefer the stored
			// preferences, so the new list keeps the last choice.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio63367_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				// Copy current track if service is playing the activity.playlist
				Audio63367.syncServicePlaylist(activity, activity.playlist);

				Audio63367.updateList(activity, activity.getListView());
				Audio63367.updateModeIndicators(activity);

				// Only a loaded list is saved here; the request built by expandPlaylist already
				// asks the manager to save after expanding.
				activity.savePlaylist();
				
				// Pushing the list and refreshing moves the service from the old copy onto the
				// newly installed list.
				if (flag)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.refreshSeekBar();
				// A paused track gets its time blinking again, because refreshSeekBar does not
				// start the blink.
				if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlaybackState.Paused))
					Audio63367.startTimeBlink(activity);
			}
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Playlist was never loaded
			activity.expandPlaylist();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Save playback state (but not position) and apply it to the new list
			if (activity.audioService != null)
				flag = ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) ? true : false;

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio63367_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				// Copy current track if service is playing the activity.playlist
				Audio63367.syncServicePlaylist(activity, activity.playlist);

				Audio63367.updateList(activity, activity.getListView());
				Audio63367.updateModeIndicators(activity);
				
				if (flag)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Playlist was saved
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String extra = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
			if (extra != null)
			{
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, ending the spinner started by expandPlaylist.
				PlaylistStatus status = PlaylistStatus.valueOf(extra);
				switch (status)
				{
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
