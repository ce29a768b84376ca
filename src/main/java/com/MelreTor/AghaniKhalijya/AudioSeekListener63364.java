/*
 * Forwards user drags on a seek bar to the bound audio service and keeps the activity's
 * current-time text in step with the thumb.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class AudioSeekListener63364 implements SeekBar.OnSeekBarChangeListener {
	AudioSeekListener63364(Audio63364 a) { audio = a; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
		// Calls to setProgress, such as those from ProgressUpdateTask, arrive with fromUser false
		// and cause no seek; without a bound service nothing changes.
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    final Audio63364 audio;
}
