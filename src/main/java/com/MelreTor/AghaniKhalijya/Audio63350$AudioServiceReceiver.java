package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * The broadcast receiver for the audio service.
 *
 */
public class Audio63350$AudioServiceReceiver extends BroadcastReceiver
{
  // The parent activity for this receiver.
  final Audio63350 activity;

  /**
   * Constructs a new object that is controlled by the parameter controller.
   *
   * @param controller  the controller.
   */
  public Audio63350$AudioServiceReceiver(Audio63350 controller)
  {
    // The activity registers this receiver in onStart and unregisters it in onStop. Broadcasts
    // sent while it is stopped are missed, and onStart calls updateSeekBar to catch up.
    activity = controller;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // If the activity's playlist is the one being played, update the UI
    // so that track changes and seek bar positions are correct.

    String intentAction = intent.getAction();
   
    // Broadcasts are ignored unless the service plays a playlist with the same source as the
    // activity's.
    if (activity.isPlayingPlaylist())
    {
      if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(
          intentAction))
      {
        final String audioState =
            intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
        intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        switch (PlaybackState.valueOf(audioState))
        {
          // Preparing shows the pause button and resets the time to zero before the new track
          // starts.
          case Preparing:

            // Update the track title.

            if (activity.audioService != null)
            {
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }

            activity.updatePlayPauseButtons(true);
            activity.stopBlinking();

            if (activity.seekBar != null)
            {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTimeText("0:00");
            break;

          case Stopped:

            // Reset the time.
            activity.resetSeekBar();

            activity.updatePlayPauseButtons(false);
            
            // Stop blinking.
            activity.stopBlinking();

            // Remove the track title.
            if ((activity.statusText != null) &&
                (!(activity.statusText.equals(activity.getString(R.string.no_track)))))
            {
              activity.setTrackTitle("");
            }
            break;

          case Playing:

            activity.updateSeekBar();
            activity.updatePlayPauseButtons(true);
            activity.stopBlinking();
            break;

          // Paused makes the current time blink; Preparing, Playing and Stopped stop the blinking.
          case Paused:

            activity.updatePlayPauseButtons(false);
            activity.startBlinking();
            break;

          default:

            break;
        }

        // Notify the listview to update the text view.

        BaseAdapter audioAdapter =
            (BaseAdapter)activity.getListAdapter();
        // Redrawn on every state change so the rows show the current playback state.
        if (audioAdapter != null)
        {
          audioAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(
          intentAction))
      {
        if (activity.seekBar != null)
        {
          int newPosition =
            intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(newPosition);

          activity.setCurrentTimeText(
            TimeFormatter.format(newPosition));
        }
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          intentAction))
      {
        String newTitle = 
            intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");

        // An empty title becomes the "no track" placeholder. A new title is blanked while the
        // service reports Stopped, unless the placeholder is already shown.
        if ((newTitle == null) || (newTitle.length() == 0))
        {
          newTitle = activity.getString(R.string.no_track);
        }
        else
        {
          // Clear out the track title if the service has stopped playing.

          if ((activity.audioService != null) &&
              (activity.audioService.getState() ==
               PlaybackState.Stopped) &&
              (activity.statusText != null) &&
              (!(activity.statusText.equals(activity.getString(R.string.no_track)))))
          {
            newTitle = "";
          }
        }
       
        activity.setTrackTitle(newTitle);
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(
          intentAction))
      {
        // Nothing to do when the track changes.
      }
      else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(intentAction))
      {
        String errorMessage = 
            intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
        // The error text replaces the track title; a missing message leaves the title unchanged.
        if (errorMessage != null)
        {
          activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
