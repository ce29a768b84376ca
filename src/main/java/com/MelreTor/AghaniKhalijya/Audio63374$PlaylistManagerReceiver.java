/*
 * Applies the playlist manager service's broadcasts to the activity. After a load or an expand it
 * adopts the manager's current playlist, forces the activity's stored repeat and shuffle modes
 * onto it, hands it to the audio service, and refreshes the list and mode icons. When the service
 * held no playlist, or the same one, it is also set as the service's playlist and refreshed. A
 * failed load falls through to an expand, and a finished or failed expand hides the refresh
 * spinner.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63374$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio63374 activity;
    
    public Audio63374$PlaylistManagerReceiver(Audio63374 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            boolean playNow = false;
            // playNow is decided before the activity's playlist field is replaced, so it compares
            // the service's playlist with the old one; a service that holds no playlist also
            // counts.
            if((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
            {
                playNow = true;
            }
            // The modes are read from preferences before the swap so the user's current choice
            // overrides whatever the loaded playlist carries.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode shuffleMode = this.activity.getPlaylistMode();
            Playlist playlist = Audio63374_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                // syncServicePlaylist carries the service's current item and playback state into
                // the new playlist before the adapter redraws it.
                Audio63374.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio63374.refreshListAdapterOf(this.activity, this.activity.getListView());
                Audio63374.updateModeIndicators(this.activity);
                // Only the load path saves here; the expand request sent by expandPlaylist already
                // carries SAVE_AFTER_EXPANDING.
                this.activity.savePlaylist();
                if(playNow)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // updateSeekBar leaves the blink alone, so a paused service gets its time blinking
                // again through stopPositionTicker.
                if((this.activity.audioService != null) && this.activity.isPlayingCurrentPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused)
                {
                    Audio63374.stopPositionTicker(this.activity);
                }
            }
        }
        else if("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no saved playlist loaded, expandPlaylist builds one from the resource arrays
            // and shows the spinner.
            this.activity.expandPlaylist();
        }
        else if("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean playNow = false;
            if((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
            {
                playNow = true;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode shuffleMode = this.activity.getPlaylistMode();
            Playlist playlist = Audio63374_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                Audio63374.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio63374.refreshListAdapterOf(this.activity, this.activity.getListView());
                Audio63374.updateModeIndicators(this.activity);
                if(playNow)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when getCurrentPlaylist returns null and nothing was
            // applied.
            this.activity.hideProgressAction();
        }
        else if("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusStr = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
            if(statusStr != null)
            {
                // valueOf throws IllegalArgumentException on an unknown status name; only
                // ERROR_EXPANDING changes the screen, by hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch(status)
                {
                    case ERROR_EXPANDING:
                    {
                        this.activity.hideProgressAction();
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
