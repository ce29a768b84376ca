/*
 * Forwards user drags on a seek bar to the bound audio service and keeps the activity's
 * current-time text in step with the thumb.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
	AudioSeekListener(Audio63362 a) { audio = a; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
		// Only user drags act, so code that sets the bar's progress does not trigger a seek;
		// without a bound service nothing changes.
		if (fromUser && audio.audioService != null) {
			if (audio.isServicePlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			// The label follows the thumb even when no seek is sent because the service is not
			// playing the playlist.
			audio.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    final Audio63362 audio;
}
