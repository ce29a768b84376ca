/*
 * Updates the activity's control bar and rows from audio-service broadcasts, but only while the
 * service holds the same playlist as the activity; broadcasts for any other playlist are dropped.
 * STATE_CHANGED switches the buttons, blinking and progress to match the playback state, then
 * redraws the rows. POSITION_CHANGED moves the seek bar and the time label.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. It reads and writes the activity's
 * package-visible fields directly, so it must only be registered while the activity is started,
 * which its onStart and onStop arrange.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63343$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Fixed at construction; every branch below goes through it, so it must not be null.
	 */
	final Audio63343 activity;
	
	public Audio63343$AudioServiceReceiver(Audio63343 audio)
	{
		super();
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
    	// This one check gates every action. If the activity has no service, no playlist, or a
    	// playlist other than the service's, nothing below runs and the controls keep their last
    	// state.
    	if (activity.isPlayingThisPlaylist())
		{
			if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action))
			{
			    String stateString = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
			    intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold the exact name of a PlaybackState constant. A missing
				// or unknown name makes valueOf throw, and the rows are then not redrawn.
				switch (PlaybackState.valueOf(stateString))
				{
					case Preparing:
						
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
    			    	// Preparing already counts as playing for the buttons, so pause shows
    			    	// while the track loads. The old position is wiped so the previous track's
    			    	// time does not linger.
    			    	Audio63343.updatePlayPauseButtons(activity, true);
    			    	Audio63343.stopBlinking(activity);
    			    	
    			    	// Clear the old progress display.
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        
                        Audio63343.setCurrentTime(activity, "0:00");
						break;
						
					case Stopped:
						
						Audio63343.resetProgress(activity);
				    	Audio63343.updatePlayPauseButtons(activity, false);
				    	Audio63343.stopBlinking(activity);
				    	
				    	// On Stopped the title is blanked unless it already shows the no-track
				    	// text, so that message survives a stop.
				    	if ((activity.statusText != null) && ! activity.statusText.equals(activity.getString(R.string.no_track)))
				    	{
			    			activity.setTrackTitle("");
				    	}
						
						break;
						
					case Playing:
						
				    	// updateSeekBar re-reads duration and position from the service and, if it
				    	// is playing, schedules the next position tick.
				    	activity.updateSeekBar();
    					Audio63343.updatePlayPauseButtons(activity, true);
    					Audio63343.stopBlinking(activity);
						break;
						
					case Paused:
						
				    	Audio63343.updatePlayPauseButtons(activity, false);
				    	// Paused is the only state that starts blinking; every other state stops
				    	// it.
				    	Audio63343.startBlinking(activity);
						break;
						
					default:
						break;
				}
				
            	// Update the UI when anything changes.
            	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            	
            	if (adapter != null)
            	{
            		adapter.notifyDataSetChanged();
            	}
			}
			else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action))
		    {
				if (activity.seekBar != null)
	        	{
		        	// The position is in the same units as the seek bar's maximum, which
		        	// updateSeekBar sets from the service's duration. It is also formatted for the
		        	// current-time label.
		        	int position = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
		        	
	                activity.seekBar.setProgress(position);
	                Audio63343.setCurrentTime(activity, Audio63343.formatTime(position));
	        	}
			}
			else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
				String nowPlaying = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
				
				// Missing or empty text becomes the no-track message. Non-empty text is replaced
				// by an empty title when the service is stopped and the title is not already the
				// no-track message, so a stopped player shows a blank line rather than old text.
				if ((nowPlaying != null) && (nowPlaying.length() != 0))
				{
					if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)
							&& (activity.statusText != null) && ! activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = activity.getString(R.string.no_track);
				}
				
				activity.setTrackTitle(nowPlaying);
		    }
			else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action))
		    {
				// Nothing to do.
		    }
			else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action))
		    {
				String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
				
				// A null message leaves the current title unchanged.
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
		    }
		}
	}
}
