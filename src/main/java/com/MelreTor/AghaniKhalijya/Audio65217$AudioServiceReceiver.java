/*
 * Updates one Audio65217 activity's playback controls from the audio service's broadcasts. Every
 * action is ignored unless the activity's playlist is the one the service is playing. A
 * STATE_CHANGED broadcast sets the play/pause buttons, the time label, the seek bar and the title
 * to match Preparing, Playing, Paused or Stopped, and then redraws the list rows. POSITION_CHANGED
 * moves only the seek bar and the current time. NOW_PLAYING_TEXT_CHANGED and ERROR replace only
 * the title. The receiver reads and writes the activity's package-visible fields directly, so
 * every view field it touches is null-checked first.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio65217$AudioServiceReceiver 
extends BroadcastReceiver {
	/**
	 * Set once by the constructor; onStart builds the receiver with the activity itself and
	 * registers it for the five actions handled below.
	 */
	final Audio65217 audio;
	
    public Audio65217$AudioServiceReceiver(Audio65217 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// While the service plays another screen's playlist, its broadcasts would otherwise
		// overwrite this screen's controls.
		if (audio.isPlayingPlaylist()) {
			if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
				intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                switch (PlaybackState.valueOf(state)) {
                case Preparing:
            		if (audio.audioService != null)
            		{
            			audio.setTrackTitle(audio.audioService.getNowPlayingText());
            		}
                	audio.updatePlayPauseButtons(true);
        			// Stopping the blinking that a Paused state starts, and forcing the label
        			// visible, keeps the current time shown once playback resumes or restarts.
        			if (audio.progressTicker != null && audio.currentTimeView != null) {
        				audio.progressTicker.stopBlinking();
        				audio.currentTimeView.setVisibility(View.VISIBLE);
        			}
            		if (audio.seekBar != null)
            		{
            			audio.seekBar.setProgress(0);
            		}
            		audio.setCurrentTime("0:00");
                    break;
                case Playing:
            		audio.updateSeekBar();
                	audio.updatePlayPauseButtons(true);
        			if (audio.progressTicker != null && audio.currentTimeView != null) {
        				audio.progressTicker.stopBlinking();
        				audio.currentTimeView.setVisibility(View.VISIBLE);
        			}
                    break;
                case Paused:
                	audio.updatePlayPauseButtons(false);
        			if (audio.progressTicker != null) {
        				audio.progressTicker.startBlinking();
        			}
                    break;
                case Stopped:
                	// onStop clears the cached seek bar, so it is looked up again before being
                	// reset to 0.
                	if (audio.seekBar == null) {
                		audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
                	}
                	if (audio.seekBar != null)
                	{
                		audio.seekBar.setProgress(0);
                	}
                	audio.setCurrentTime("0:00");
                	audio.updatePlayPauseButtons(false);
        			if (audio.progressTicker != null && audio.currentTimeView != null) {
        				audio.progressTicker.stopBlinking();
        				audio.currentTimeView.setVisibility(View.VISIBLE);
        			}
        			// The title is cleared only when it holds something other than the no-track
        			// string; a null title or the no-track string itself is left as it is.
        			if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
        			{
        				audio.setTrackTitle("");
        			}
                    break;
                default:
                    break;
                }
        		// Rows depend on playback state, so the list is redrawn after every state change,
        		// including states the switch ignores.
        		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					// The same value drives both the bar and the label; a missing extra resets
					// both to 0.
					int seekPosition = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(seekPosition);
					audio.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows the no-track string. Non-empty text is shown, except
				// that a Stopped service with a title other than the no-track string gets an empty
				// title, as in the Stopped branch above.
				String trackTitle = audio.getString(R.string.no_track);
				String extra = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
				if (extra != null && extra.length() != 0) {
					trackTitle = extra;
					if (audio.audioService != null && audio.audioService.getState() == PlaybackState.Stopped &&
    					audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				audio.setTrackTitle(trackTitle);
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			} else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title unchanged.
				if (errorMessage != null) {
					audio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
