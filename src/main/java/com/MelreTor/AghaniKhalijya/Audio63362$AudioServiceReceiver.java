/*
 * Updates the owner activity's player controls from the audio service's broadcasts, but only while
 * the service is playing the owner's own playlist; in any other case each intent is ignored. A
 * STATE_CHANGED intent names a playback state, and that state decides how the title, play and
 * pause buttons, seek bar and elapsed-time blinking are reset; the list adapter is then told to
 * redraw. POSITION_CHANGED moves the seek bar and elapsed time, while NOW_PLAYING_TEXT_CHANGED and
 * ERROR replace the title. The receiver reads and writes the owner's package-private fields and
 * calls its methods directly.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63362$AudioServiceReceiver extends BroadcastReceiver {

	final Audio63362 owner;
	
	public Audio63362$AudioServiceReceiver(Audio63362 owner) {
		
		super();
		this.owner=owner;
		
	}

	@Override
	public void onReceive(
			Context context, 
			Intent intent) {

		String action = intent.getAction();

		// The check runs for each intent, so once the service moves to another playlist this
		// screen's controls stop following it.
		if (owner.isServicePlayingPlaylist()) {

			if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
				int playerIndex = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);

				// valueOf accepts only the exact name of a PlaybackState constant; any other name
				// throws IllegalArgumentException, and a missing extra gives null, which throws
				// NullPointerException.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
				case Preparing:

					if (owner.audioService != null) {
						
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
						
					}

					owner.updatePlayPauseButtons(true);

					// Preparing starts the track again at zero, so blinking stops and the
					// elapsed-time view is made visible again before the bar and text are reset.
					if (owner.seekBarHelper != null && owner.currentTimeView != null) {

						owner.seekBarHelper.stopBlinking();
						owner.currentTimeView.setVisibility(View.VISIBLE);

					}

					if (owner.seekBar != null) {
						
						owner.seekBar.setProgress(0);

					}

					owner.setCurrentTimeText("0:00");
					
					break;
				case Playing:

	        		// updateSeekBar reads the duration and position from the service and, while it
	        		// plays, posts the one-second updater.
	        		owner.updateSeekBar();
	        		owner.updatePlayPauseButtons(true);

					if (owner.seekBarHelper != null && owner.currentTimeView != null) {

						owner.seekBarHelper.stopBlinking();
						owner.currentTimeView.setVisibility(View.VISIBLE);

					}

					break;
				case Paused:

					// Paused leaves the bar where it is and only swaps the buttons and starts
					// blinking the elapsed time.
					owner.updatePlayPauseButtons(false);

					if (owner.seekBarHelper != null) {

						owner.seekBarHelper.startBlinking();

					}

					break;
				case Stopped:
					
	    			// onStop clears the seekBar field, so it may need to be looked up again here
	    			// before it is reset.
	    			if (owner.seekBar == null) {
	    			
	    				owner.seekBar = (SeekBar) owner.findViewById(R.id.seekbar);
	    				
	    			}

					if (owner.seekBar != null) {
						
						owner.seekBar.setProgress(0);

					}

					owner.setCurrentTimeText("0:00");

					owner.updatePlayPauseButtons(false);

					if (owner.seekBarHelper != null && owner.currentTimeView != null) {

						owner.seekBarHelper.stopBlinking();
						owner.currentTimeView.setVisibility(View.VISIBLE);

					}
					
					// On stop the title is blanked, unless it was never set or already shows the
					// no-track string.
					if (owner.statusText == null || owner.statusText.equals(owner.getString(R.string.no_track))) {
						
						// title text is OK
						
					} else {
						
						owner.setTrackTitle("");
						
					}
					
					break;
				default:
					break;
				}

				// Each state change redraws the rows, so rows that depend on the playback state
				// follow it.
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();

				}

			} else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {

				if (owner.seekBar != null) {

					// A missing extra gives position 0, which resets both the bar and the elapsed
					// text.
					int position = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);

					owner.seekBar.setProgress(position);

					owner.setCurrentTimeText(TimeFormatter.format(position));

				}

			} else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String details = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows the no-track string. Non-empty text is still blanked
				// when the service is stopped and the title holds other text, as in the Stopped
				// branch; for example, stopped with title "Song A" and new text "Song B" gives an
				// empty title.
				if (details == null || details.length() == 0) {

					details = owner.getString(R.string.no_track);
					
				} else if (owner.audioService != null
						&& owner.audioService.getState() == PlaybackState.Stopped
						&& (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track)))){
					
					details = "";
					
				}

				owner.setTrackTitle(details);

			} else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");

				// A missing message leaves the current title in place.
				if (message != null) {

					owner.setTrackTitle(message);

				}

			}

		}

	}

}
