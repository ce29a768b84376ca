/*
 * Mirrors the audio service's broadcasts onto the activity's player controls. A broadcast is
 * dropped unless the activity's playlist is the one the service is playing, so another list's
 * playback does not move this screen's seek bar or title. State changes switch the play and pause
 * buttons, the time blink and the seek bar, then redraw the rows.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63367$AudioServiceReceiver
extends BroadcastReceiver
{
	/**
	 * The activity whose controls and fields each broadcast updates; set once by the constructor.
	 */
	final Audio63367 activity;

	public Audio63367$AudioServiceReceiver(Audio63367 a)
	{
		this.activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	String action = intent.getAction();
	
	if (activity.isPlayingPlaylist()) {
	
	if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action))
	{
		PlaybackState state;
		String str = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
		int intValue = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);

		BaseAdapter adapter = null;
		// The STATE extra must carry the exact name of a PlaybackState constant; a missing or
		// unknown name makes valueOf throw rather than reach the default case.
		state = PlaybackState.valueOf(str);

		switch (state)
		{
		case Preparing:
			if (activity.audioService != null)
				activity.setTrackTitle(activity.audioService.getNowPlayingText());
			Audio63367.updatePlayPause(activity, true);
			Audio63367.stopTimeBlink(activity);
			if (activity.seekBar != null)
				activity.seekBar.setProgress(0);
			Audio63367.showCurrentTime(activity, "0:00");
			break;
		case Stopped:
			Audio63367.resetPosition(activity);
			Audio63367.updatePlayPause(activity, false);
			Audio63367.stopTimeBlink(activity);
			// The title is cleared only when it is not already the no-track text, so that message
			// stays after a stop.
			if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
				activity.setTrackTitle("");
			break;
		case Playing:
			activity.refreshSeekBar();
			Audio63367.updatePlayPause(activity, true);
			Audio63367.stopTimeBlink(activity);
			break;
		case Paused:
			Audio63367.updatePlayPause(activity, false);
			Audio63367.startTimeBlink(activity);
			break;
		default:
			break;
		}

		// The adapter is told after every state change so the rows redraw against the new state.
		adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action))
	{
		if (activity.seekBar != null)
		{
			int position = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
			activity.seekBar.setProgress(position);
			Audio63367.showCurrentTime(activity, Audio63367.formatTime(position));
		}
	}
	else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	{
		String audioText = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
		// Empty or missing text shows the no-track message. Real text is blanked while the service
		// is stopped and the title is not that message, as in the Stopped case.
		if ((audioText == null) || (audioText.length()==0))
		{
			audioText = activity.getString(R.string.no_track);
		}
		else if (activity.audioService != null)
		{
			if (activity.audioService.getState() == PlaybackState.Stopped)
				if ((activity.statusText != null) && ! activity.statusText.equals(activity.getString(R.string.no_track)))
					audioText = "";
		}
		activity.setTrackTitle(audioText);
	}
	else if (!"com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)
			&& "com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action))
	{
		// A missing message leaves the current title unchanged.
		String audioText = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
		if (audioText != null)
			activity.setTrackTitle(audioText);
	}
	
		}
	}
}
