/*
 * Turns playback broadcasts from the audio service into updates on the owning activity: the title
 * text, the play and pause buttons, the seek bar, the elapsed time and the blinking position.
 * Every action is ignored unless the activity's playlist is the one the service holds, so news
 * about another playlist leaves the screen alone. A state change also redraws the list so rows can
 * follow the new state. The receiver is built with the activity and keeps that reference for its
 * whole life.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63339$AudioServiceReceiver extends BroadcastReceiver {
	// -- Member variables
	final Audio63339 activity;
	public Audio63339$AudioServiceReceiver(Audio63339 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// All branches below sit inside this check, so when the service holds another playlist or
		// none is bound, no action changes the screen.
		if (activity.isPlayingCurrentPlaylist()) {
		if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent
					.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
			intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
			// valueOf needs the extra to carry an exact PlaybackState constant name; a missing
			// extra or an unknown name throws instead of reaching the default case.
			PlaybackState playbackState = PlaybackState
					.valueOf(stateString);
			switch (playbackState) {
			case Preparing:
				if (activity.audioService != null) {
					String currentTrackTitle = activity.audioService
							.getNowPlayingText();
					activity.setTrackTitle(currentTrackTitle);
				}
				activity.updatePlayPauseButtons(true);
				activity.stopPositionBlink();
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				break;
			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseButtons(false);
				activity.stopPositionBlink();
				if (activity.statusText != null
						&& activity.statusText.equals(activity
								.getString(R.string.no_track)) == false) {
					activity.setTrackTitle("");
				}
				break;
			case Playing:
				activity.updateSeekBar();
				activity.updatePlayPauseButtons(true);
				activity.stopPositionBlink();
				break;
			case Paused:
				activity.updatePlayPauseButtons(false);
				activity.startPositionBlink();
				break;
			default:
				break;
			}
			// The list is redrawn after every state change, whatever the state, so rows can
			// reflect the new playback state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED"
				.equals(action)) {
			if (activity.seekBar != null) {
				final int currentPosition = intent.getIntExtra(
						"com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(currentPosition);
				activity.setCurrentTime(TimeFormatter.format(currentPosition));
			}
		} else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			String newText = intent
					.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
			// A missing or empty text becomes the no-track string; otherwise, while the service is
			// stopped, the title is blanked unless it already reads no-track, the same rule as the
			// Stopped case above.
			if (newText == null || newText.length() == 0) {
				newText = activity.getString(R.string.no_track);
			} else if (activity.audioService != null
					&& activity.audioService.getState() == PlaybackState.Stopped
					&& activity.statusText != null
					&& activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
				newText = "";
			}
			activity.setTrackTitle (newText);
		} else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED"
				.equals(action)) {
		} else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
			String errorString = intent
					.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
			if (errorString != null) {
				activity.setTrackTitle(errorString);
			}
		}
		}
	}
}
