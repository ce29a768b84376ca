/*
 * Mirrors the audio service's playback broadcasts onto the activity's controls: play and pause
 * buttons, seek bar, elapsed time, track title and list rows. Each broadcast is dispatched by its
 * action string, and nothing happens unless the activity's playlist is the one the service plays.
 * The receiver reads and writes the activity's package-visible fields directly (seekBar,
 * progressTicker, currentTimeView, statusText) and calls its setters, which look up their views
 * again when the cached ones are null.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver that is notified by the {@link AudioService} each time the state
 * of the player, the position or the now playing text changes.
 */
public class Audio65222$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio65222 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// hasPlayingCurrentPlaylist is false while the service is unbound or either playlist is
		// null, so broadcasts that arrive before binding, or that concern another playlist, are
		// dropped.
		boolean hasPlayingPlaylist = activity.hasPlayingCurrentPlaylist();
		if (!hasPlayingPlaylist)
			return;
			
		if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action))
		{
			String playbackStateString = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
			intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
			// Update the play/pause buttons.
			PlaybackState playState = PlaybackState.valueOf(playbackStateString);
			switch (playState)
			{
				case Preparing:
				{
					if(activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					// Preparing, Stopped and Playing all stop the blinking that Paused starts and
					// make the current time visible again.
					if(activity.progressTicker != null && activity.currentTimeView != null)
					{
						activity.progressTicker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if(activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					break;
				}
				case Stopped:
				{
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset to 0.
					if(activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if(activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if(activity.progressTicker != null && activity.currentTimeView != null)
					{
						activity.progressTicker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no-track text,
					// which is kept.
					if( activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
				}
				case Playing:
				{
					// updateProgressUi also posts progressRunnable one second later while the
					// service is playing, which keeps the seek bar moving.
					activity.updateProgressUi();
					activity.updatePlayPauseButtons(true);
					if(activity.progressTicker != null && activity.currentTimeView != null)
					{
						activity.progressTicker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused:
				{
					activity.updatePlayPauseButtons(false);
					if(activity.progressTicker != null)
						activity.progressTicker.startBlinking();
					break;
				}
				default:
					break;
			}
			/*
 			* Refresh the list so it reflects whether we are playing, loading or
 			* stopped.
 			*/
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action))
		{
			if (activity.seekBar != null)
			{
				// A missing extra gives position 0. The seek bar's max comes from getDuration in
				// updateProgressUi.
				int pos = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(pos);
				activity.setCurrentTime(TimeFormatter.format(pos));
			}
		}
		else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String text = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
			if (text != null && text.length() != 0)
			{
				// Non-empty text is dropped while the service is stopped and the title shows
				// something other than the no-track text, matching the blanking done for Stopped.
				// Null or empty text shows the no-track message instead.
				if (activity.audioService != null && 
						activity.audioService.getState() == PlaybackState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					text = "";
				}
			}
			else
			{
				text = activity.getString(R.string.no_track);
			}
			activity.setTrackTitle(text);
		}
		else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action))
		{
			// Do nothing at this time.
		}
		else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action))
		{
			String msg = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
			if (msg != null)
				activity.setTrackTitle(msg);
		}
	}
	
	public Audio65222$AudioServiceReceiver(Audio65222 ac)
	{
		super();
		activity = ac;
	}
}
