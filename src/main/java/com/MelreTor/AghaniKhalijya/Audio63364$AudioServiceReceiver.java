/*
 * Turns the audio service's broadcasts into updates of the activity's playback controls. onReceive
 * acts only while the activity's playlist is the one the service holds, so events about another
 * screen's playlist leave this screen alone. State changes set the play and pause buttons, the
 * seek bar, the time text and the blinking of the progress ticker, then redraw the list. Position,
 * now-playing text and error broadcasts update the seek bar or the title. It reads and writes the
 * activity's package-visible fields directly, and those view fields may be null before the views
 * are found or after onStop clears them.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered by the activity in onStart and unregistered in onStop, so it only runs while the
 * activity is started.
 */
public class Audio63364$AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * The activity whose fields and methods every branch reads and updates.
   */
  final Audio63364 activity;
  
  public Audio63364$AudioServiceReceiver(Audio63364 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Skipping events when the service holds a different playlist keeps this screen from showing
    // progress for a track it does not list.
    if (activity.isPlayingPlaylist())
    {
      if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
             
        int playerId = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
        
        // Enum.valueOf throws if the state extra is missing or names no constant, so every
        // STATE_CHANGED sender must include a valid state name.
        switch (PlaybackState.valueOf(stateName))
        {
          case Preparing:
          {
            // A track is loading, so the title comes from the service and the time is reset to
            // zero.
            if (activity.audioService != null)
            {
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }
            
            activity.updatePlayPauseButtons(true);
            
            if (activity.progressTracker != null && activity.currentTimeView != null)
            {
              // The blink started on pause is stopped and the time view is forced visible, so it
              // cannot stay in whatever phase the blink left it.
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            
            if (activity.seekBar != null)
            {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
            break;
          }          
          case Playing:
          {
            // updateSeekBar reloads the maximum and position from the service and schedules the
            // next one-second tick while playing.
            activity.updateSeekBar();   
            
            activity.updatePlayPauseButtons(true);
            
            if (activity.progressTracker != null && activity.currentTimeView != null)
            {
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          } 
          case Paused:
          {
            activity.updatePlayPauseButtons(false);
            
            if (activity.progressTracker != null)
            {
              // Paused is the only state that starts the blink; every other handled state stops
              // it.
              activity.progressTracker.startBlinking();
            }
            break;
          }
          case Stopped:
          {
            // onStop sets seekBar to null, so the view is looked up again before it is reset.
            if (activity.seekBar == null)
            {
              activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            }
            if (activity.seekBar != null)
            {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");

            activity.updatePlayPauseButtons(false);
            
            if (activity.progressTracker != null && activity.currentTimeView != null)
            {
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            
            // The no-track message is kept; any other title is cleared once playback stops.
            if (activity.statusText != null && 
              !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
              // Clear the status text unless it already says there is no track.
              activity.setTrackTitle("");
            }
            break;
          }
          default:
          {
            break;
          }
        }
        // Rows show the playback state of the current track, so every state change redraws them.
        BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
        if (listAdapter != null)
        {
          listAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action))
      {
        // Without a seek bar the position is dropped, and the time text is not updated either.
        if (activity.seekBar != null)
        {          
          int position = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra(
            "com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track message.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = activity.getString(R.string.no_track);
        }
        else if (activity.audioService != null && 
            activity.audioService.getState() == PlaybackState.Stopped) 
        {
          if (activity.statusText != null && 
            !activity.statusText.equals(activity.getString(R.string.no_track)))
          {
            // Playback has stopped, so clear the text.
            nowPlayingText = "";
          }
        }
        // The chosen text also becomes statusText, which is saved and restored with the activity.
        activity.setTrackTitle(nowPlayingText);
      }
      
      else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do.
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action))
      { 
        // The title shows an error message only when the broadcast carries one.
        String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
        if (message != null)
        {
          activity.setTrackTitle(message);
        }
      }
    }
  }
};
