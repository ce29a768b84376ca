/*
 * Turns user drags on the seek bar into seeks and time-text updates. Progress changes made by code
 * are ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
	final Audio63350 activity;

	SeekBarListener(Audio63350 audio63350) {
		activity = audio63350;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			// A seek is sent only while a playlist is playing, but the time text follows the thumb
			// either way.
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(i);
			}
			activity.setCurrentTimeText(TimeFormatter.format(i));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
