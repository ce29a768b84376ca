/*
 * Applies user drags on the Audio63325 seek bar: the service seeks only while playing, but the
 * time label follows the thumb either way. Progress set from code is ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio63325 activity;

	SeekBarChangeListener(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
		// fromUser filters out the setProgress calls made by the progress updater, which would
		// otherwise seek in a loop.
		if (fromUser && activity.audioService != null) {
			boolean playing = activity.isServicePlaying();
			if (playing)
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
