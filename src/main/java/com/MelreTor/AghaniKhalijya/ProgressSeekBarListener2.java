package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Acts only on changes made by the user (flag true) while a service exists. It seeks the service
 * only when the service is playing this screen's playlist, but the time text follows the thumb
 * either way. Touch start and stop are ignored.
 */
final class ProgressSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio63374 activity;
	
	ProgressSeekBarListener2(Audio63374 audio63374) {
		activity = audio63374;
	}

	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
		if(flag && activity.audioService != null) {
			if(activity.isPlayingCurrentPlaylist() ) {
				activity.audioService.seekTo(i);
			}
			Audio63374.setCurrentTimeTextOf(activity, Audio63374.formatTime(i));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
