/*
 * Reacts to the playlist manager's broadcasts about loading, expanding, saving and errors. A
 * loaded or expanded playlist is read from the manager's static holder, replaces the activity's
 * playlist, takes the shuffle and repeat modes stored in preferences, is synced to the audio
 * service and shown in the list. When the service held no playlist or the same playlist, it is
 * also handed the new instance and refreshed. A failed load falls back to expanding the track
 * resources, and a finished or failed expansion removes the refresh progress from the action bar.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop, so broadcasts arriving while the activity is
 * stopped are not seen.
 */
public class Audio63364$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio63364 activity;
  
  public Audio63364$PlaylistManagerReceiver(Audio63364 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
    {    
      // The decision is made before activity.playlist is replaced, because it compares the
      // service's playlist with the old one.
      boolean replacePlaylist = false;
      if (activity.audioService != null)
      {
        if (activity.audioService.getPlaylist() == null)
        {
          // A service with no playlist takes the loaded one.
          replacePlaylist = true;
        }
        else
        {
          if (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
          {
            replacePlaylist = true;
          }
        }
      }
      
      // Apply the current shuffle and repeat settings to the loaded playlist.
      RepeatMode currentRepeatMode = activity.getRepeatMode();
      PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
      
      // A null result leaves the old playlist and the list untouched.
      Playlist loadedPlaylist = Audio63364_PlaylistManager.getPlaylist();
      if (loadedPlaylist != null)
      {
        // Modes are set before syncing so the service receives the playlist with the current
        // shuffle and repeat settings.
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(currentRepeatMode);
        activity.playlist.setPlaylistMode(currentPlaylistMode);
        activity.syncServicePlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());    
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());   
        // Unlike the expanded branch, the load branch writes the playlist back through a SAVE
        // request.
        activity.savePlaylist();
        
        // The service plays this playlist, so hand it the new one.
        if (replacePlaylist)
        {
          // replacePlaylist is only true when audioService was non-null above, so this call has a
          // service to use.
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }        
        
        activity.updateSeekBar();
        
        if (activity.audioService != null)
        {        
          // After the list is rebuilt, a paused service on this playlist gets its blinking time
          // back.
          if (activity.isPlayingPlaylist())
          {
            if (activity.audioService.getState() == PlaybackState.Paused)
            {
              if (activity.progressTracker != null)
              {
                activity.progressTracker.startBlinking();
              }
            }
          }
        }
      }      
    }
    else if ("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
    {
      // Nothing could be loaded, so the playlist is built again by expanding the track resources.
      activity.expandPlaylist();
    }
    else 
    {
      if ("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action))
      {
        // Same steps as a load, except that nothing is saved and the paused blink is not restored.
        boolean replacePlaylist = false;
        if (activity.audioService != null)
        {
          if (activity.audioService.getPlaylist() == null)
          {
            replacePlaylist = true;
          }
          else
          {
            if (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
            {
              replacePlaylist = true;
            }
          }
        }

        RepeatMode currentRepeatMode = activity.getRepeatMode();
        PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
        
        Playlist loadedPlaylist = Audio63364_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {    
          activity.playlist = loadedPlaylist;
          activity.playlist.setRepeatMode(currentRepeatMode);
          activity.playlist.setPlaylistMode(currentPlaylistMode);
          activity.syncServicePlaylist(activity.playlist);
          activity.updateListAdapter(activity.getListView());    
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());
          
          // The service plays this playlist, so hand it the new one.
          if (replacePlaylist)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }        
        }
        
        // Runs whether or not a playlist arrived, so the progress always ends with the expansion.
        activity.hideRefreshAction();
      }
      else if ("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action))
      {         
        // Nothing to do.
      }
      
      else if ("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra(
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
        if (statusString != null)
        { 
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);  
          switch (status)
          {
            // Only an expansion error ends the refresh progress; other errors change nothing here.
            case ERROR_EXPANDING:
            {
              activity.hideRefreshAction();
              break;
            }
            
            default:
            {
              break;
            }
          }
        }
      }
    }
  }
}
