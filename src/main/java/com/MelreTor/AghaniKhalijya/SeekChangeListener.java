/*
 * Seek-bar handler for Audio63339. It turns user drags into seeks and label updates and leaves
 * both touch callbacks empty.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Seeks Audio63339's playback when the user drags the seek bar; progress set by code is ignored.
 */
final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63339 activity;

	SeekChangeListener(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
		// With no bound service a drag changes neither playback nor the label.
		if (fromUser && activity.audioService != null) {
			// The service seeks only when it plays this playlist; the time label follows the drag
			// either way.
			if (activity.isPlayingCurrentPlaylist())
				activity.audioService.seekTo(i);
			activity.setCurrentTime(TimeFormatter.format(i));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
