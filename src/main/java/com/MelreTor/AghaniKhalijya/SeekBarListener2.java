/*
 * Reacts only to user drags of the seek bar: it seeks while the playlist is playing and always
 * updates the time text.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	// instance fields
	final Audio63354 activity;

	// constructors
	SeekBarListener2(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the SeekBar.OnSeekBarChangeListener interface
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates made from code have fromUser false, so progress set by the update loop never
		// triggers a seek.
		if (fromUser && (activity.audioService != null)) {
			if (activity.isPlaylistPlaying())
				activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
