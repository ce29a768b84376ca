/*
 * Reacts to playlist manager broadcasts for this activity. A loaded or expanded playlist replaces
 * the activity's playlist, takes the stored shuffle and repeat modes, is synced with the audio
 * service, and is drawn into the list. A failed load asks the manager to expand the playlist
 * instead, and an expanding error only hides the refresh progress. The new playlist is read from
 * the manager's static current playlist, not from the intent.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that is notified by the playlist manager each time a playlist is
 * loaded, expanded or saved, or an error occurred.
 */
public class Audio65222$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio65222 activity;
	
	public Audio65222$PlaylistManagerReceiver(Audio65222 ac)
	{
		super();
		activity = ac;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			/*
			 * The new playlist is handed to the audio service only if the
			 * service has no playlist or plays a playlist matching ours.
			 */
			boolean reloadPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// getRepeatMode and getShuffleMode read shared preferences first, so the user's saved
			// choice overrides whatever modes the loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Audio65222_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				
				// Set modes on the new playlist.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				// When the service's playlist is the same playlist, syncWithAudioService moves its
				// current track (by index, else by item, else by URI) and playback state into the
				// new playlist and sets it on the service.
				activity.syncWithAudioService(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the loaded path saves here. The expanded path relies on
				// SAVE_AFTER_EXPANDING, which expandPlaylist sets.
				activity.savePlaylist();
				
				// reloadPlaylist was computed from the old activity playlist before the swap, so
				// it reflects whether the service was playing this screen's playlist or had none.
				if (reloadPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateProgressUi();
				// If the service is paused on this playlist, the time blinks just as a Paused
				// state broadcast would make it.
				if (activity.audioService != null && activity.hasPlayingCurrentPlaylist() &&
						activity.audioService.getState() == PlaybackState.Paused)
				{
					if (activity.progressTicker != null)
						activity.progressTicker.startBlinking();
				}
			}
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// expandPlaylist rebuilds the playlist from the resource arrays and shows the progress
			// indicator that PLAYLIST_EXPANDED or ERROR_EXPANDING later hides.
			activity.expandPlaylist();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean reloadPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Audio65222_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				
				// Set modes on the new playlist.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncWithAudioService(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (reloadPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden even when the manager has no current playlist, so the indicator
			// never stays on.
			activity.hideExpandingProgress();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				// Only ERROR_EXPANDING is handled; every other status is ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
				switch (status)
				{
					case ERROR_EXPANDING:
						activity.hideExpandingProgress();
						break;
					default:
						break;
				}
			}
		}
	}	
}
