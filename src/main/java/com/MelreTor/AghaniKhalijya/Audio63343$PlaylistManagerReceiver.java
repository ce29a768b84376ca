/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static slot, given the user's saved shuffle and repeat modes, synced into the
 * audio service and shown in the list. A failed load triggers expansion from resources. An
 * expansion error only removes the refresh spinner.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63343$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio63343 activity;
	
	public Audio63343$PlaylistManagerReceiver(Audio63343 audio)
	{
		super();
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		RepeatMode repeatMode;
		PlaylistMode playlistMode;
		Playlist loadedPlaylist;
		boolean serviceHasPlaylist;
		
		// serviceHasPlaylist must be worked out before activity.playlist is replaced, because it
		// compares the service's list with the old one. With no service it is false. A service
		// with no playlist counts as true, so it adopts the loaded list.
		if ("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			if (activity.audioService == null)
			{
				serviceHasPlaylist = false;
			}
			else if (activity.audioService.getPlaylist() == null)
			{
				serviceHasPlaylist = true;
			}
			else
			{
				serviceHasPlaylist = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			
        	// Modes come from shared preferences, so the user's last choice overrides whatever the
        	// stored playlist file held.
        	repeatMode = activity.getRepeatMode();
        	playlistMode = activity.getPlaylistMode();
			// The manager leaves its result in a static slot rather than in the broadcast; null
			// means there is nothing to show, and the branch does nothing.
			loadedPlaylist = Audio63343_PlaylistManager.getCurrentPlaylist();
			
            if (loadedPlaylist != null)
            {
            	activity.playlist = loadedPlaylist;
            	
            	activity.playlist.setRepeatMode(repeatMode);
            	activity.playlist.setPlaylistMode(playlistMode);
            	
            	Audio63343.syncServicePlaylist(activity, activity.playlist);
            	Audio63343.refreshListAdapter(activity, activity.getListView());
            	Audio63343.updateIndicators(activity);
    	    	activity.savePlaylist();	// In case we had shuffled it, with a new order.
		    	
				// syncServicePlaylist has already handed the list to the service if it had one.
				// This hands it over again and refreshes the service after the rows and indicators
				// are redrawn.
				if (serviceHasPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();
				
		    	// Resumes the blinking time if the newly shown list is the one the service holds
		    	// paused.
		    	if ((activity.audioService != null) && activity.isPlayingThisPlaylist() && (activity.audioService.getState() == PlaybackState.Paused))
		    	{
		    		Audio63343.startBlinking(activity);
		    	}
            }
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// We should get a request to expand the playlist soon.
			activity.expandPlaylist();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// The same steps as a load, but without savePlaylist: expandPlaylist asks the manager
			// to save after expanding.
			if (activity.audioService == null)
			{
				serviceHasPlaylist = false;
			}
			else if (activity.audioService.getPlaylist() == null)
			{
				serviceHasPlaylist = true;
			}
			else
			{
				serviceHasPlaylist = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			
        	repeatMode = activity.getRepeatMode();
        	playlistMode = activity.getPlaylistMode();
			loadedPlaylist = Audio63343_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null)
			{
            	activity.playlist = loadedPlaylist;
            	
            	activity.playlist.setRepeatMode(repeatMode);
            	activity.playlist.setPlaylistMode(playlistMode);
				
            	Audio63343.syncServicePlaylist(activity, activity.playlist);
            	Audio63343.refreshListAdapter(activity, activity.getListView());
            	Audio63343.updateIndicators(activity);
    	    	
				if (serviceHasPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Runs even when no playlist came back, so the spinner never stays on after an
			// expansion attempt.
			activity.hideRefreshProgress();
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		    // Nothing to do.
		}
		else if ("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
			
			if (statusString != null)
			{
				// STATUS must name a PlaylistStatus constant exactly, or valueOf throws. Only
				// ERROR_EXPANDING has a visible effect: it clears the spinner that expandPlaylist
				// started.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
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
