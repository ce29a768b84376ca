/*
 * Turns the audio service's playback broadcasts into updates of the owning Audio63359 screen: the
 * play and pause buttons, the seek bar, the elapsed time and the track title. Every action is
 * ignored unless the activity's playlist is the one the service is playing, so broadcasts about
 * another list leave this screen untouched. A state change also redraws the list rows, so each row
 * can show the new play state.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63359$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63359 activity;

	public Audio63359$AudioServiceReceiver(Audio63359 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist())
			if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
				int playerType = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
				// constant and NullPointerException when the state extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
				// Preparing means a new track is starting, so its now-playing text is shown, the
				// pause button appears, the bar goes back to 0 and the clock reads 0:00.
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.startProgressUpdates();
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime(Audio63359.ZERO_TIME);
					break;

				// On stop the title is blanked, unless it already shows the no-track string, which
				// is left so that message stays visible.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.startProgressUpdates();
					if (activity.statusText != null
							&& activity.statusText
									.equals(activity.getString(R.string.no_track)) == false)
						activity.setTrackTitle("");
					break;

				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.startProgressUpdates();
					break;

				// A pause makes the elapsed time blink through stopProgressUpdates instead of
				// hiding it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.stopProgressUpdates();
					break;

				default:
					break;
				}
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent; it moves the bar and is shown as
				// text through TimeFormatter, and nothing happens until the seek bar has been
				// looked up.
				if (activity.seekBar != null) {
					int value = intent.getIntExtra(
							"com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(value);
					activity.setCurrentTime(TimeFormatter.format(value));
				}
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String value = intent
						.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; while the service is
				// stopped any other text is blanked, unless the title already shows no-track.
				if (value == null || value.length() == 0)
					value = activity.getString(R.string.no_track);
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlaybackState.Stopped) {
					if (activity.statusText != null
							&& activity.statusText
									.equals(activity.getString(R.string.no_track)) == false)
						value = "";
				}
				activity.setTrackTitle(value);
			}
			else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error without a message leaves the title
				// as it was.
				String value = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
				if (value != null)
					activity.setTrackTitle(value);
			}
	}
}
