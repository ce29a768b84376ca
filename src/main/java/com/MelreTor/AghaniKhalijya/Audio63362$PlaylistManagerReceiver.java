/*
 * Reacts to the playlist manager service's broadcasts for the owner screen. LOADED and EXPANDED
 * both take the manager's current playlist, copy onto it the shuffle and repeat modes the screen
 * already had, hand it to the audio service, and redraw the list and indicators. LOADED also saves
 * the playlist and restores the pause blink, while EXPANDED hides the refresh progress. NOT_LOADED
 * asks the owner to build the playlist from its resources, and an ERROR with the expanding status
 * hides the progress.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63362$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63362 owner;
	
	public Audio63362$PlaylistManagerReceiver(Audio63362 owner) {
		
		super();
		this.owner=owner;
		
	}

	@Override
	public void onReceive(
			Context context, 
			Intent intent) {

		String action = intent.getAction();

		if ("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// This is decided before owner.playlist is replaced, because afterwards the comparison
			// would be made against the new object. A service with no playlist counts as playing
			// this one; no bound service counts as not.
			boolean playingThisPlaylist = (owner.audioService != null) ? ((owner.audioService.getPlaylist() == null) || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist)) : false;
			
			// The screen's stored modes are read before the swap and written onto the loaded
			// playlist, so a load keeps the shuffle and repeat modes as they were.
			RepeatMode oldRepeatMode = owner.getRepeatMode();
			PlaylistMode oldShuffleMode = owner.getPlaylistMode();
			
			Playlist loadedPlaylist = Audio63362_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
			
				owner.playlist = loadedPlaylist;
				owner.playlist.setRepeatMode(oldRepeatMode);
				owner.playlist.setPlaylistMode(oldShuffleMode);
				
				// syncServicePlaylist carries the service's current track over into the new list
				// where it can find it.
				owner.syncServicePlaylist(owner.playlist);

				owner.updateListAdapter(owner.getListView());
				owner.updateShuffleIndicator(owner.getPlaylistMode());
				owner.updateRepeatIndicator(owner.getRepeatMode());
				// Only this path saves at once; expandPlaylist already asks the manager to save
				// after expanding.
				owner.savePlaylist();

				// playingThisPlaylist can be true only with a bound service, so audioService is
				// not null inside this block.
				if (playingThisPlaylist) {
					
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
					
				}
				
				owner.updateSeekBar();
				
				// The seek bar was just refreshed, so a service that is still paused needs its
				// elapsed time to blink again.
				if (owner.audioService != null && owner.isServicePlayingPlaylist() && owner.audioService.getState()==PlaybackState.Paused) {
					
					if (owner.seekBarHelper != null) {
						
						owner.seekBarHelper.startBlinking();
						
					}
					
				}

			}
			
		} else if ("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

			// A playlist the manager could not load is built again from the track resources
			// instead.
			owner.expandPlaylist();
			
		} else if ("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			boolean playingThisPlaylist = (owner.audioService != null) ? ((owner.audioService.getPlaylist() == null) || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist)) : false;
			
			RepeatMode oldRepeatMode = owner.getRepeatMode();
			PlaylistMode oldShuffleMode = owner.getPlaylistMode();
			
			Playlist loadedPlaylist = Audio63362_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
			
				owner.playlist = loadedPlaylist;
				owner.playlist.setRepeatMode(oldRepeatMode);
				owner.playlist.setPlaylistMode(oldShuffleMode);
				
				owner.syncServicePlaylist(owner.playlist);

				owner.updateListAdapter(owner.getListView()); 
				owner.updateShuffleIndicator(owner.getPlaylistMode());
				owner.updateRepeatIndicator(owner.getRepeatMode());
				
				if (playingThisPlaylist) {
					
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
					
				}
				
			}
			
			// The progress is hidden even when the manager had no playlist to hand over.
			owner.hideRefreshProgress();

		} else if ("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			// do nothing
			
		} else if ("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.ERROR".equals(action)) {

			String status = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
			
			if (status != null) {
				
				// valueOf needs the exact name of a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				
				switch (playlistStatus) {
				
				case ERROR_EXPANDING:
					owner.hideRefreshProgress();						
					break;

				default:
					break;
					
				}
				
			}				

		}

	}

}
