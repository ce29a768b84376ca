/*
 * Copies the audio service's position into the seek bar and time text. While playback continues it
 * reposts seekBarUpdater every second, so the loop ends on its own when playback stops.
 */
package com.MelreTor.AghaniKhalijya;

final class PlaybackProgressTask implements Runnable {
	// instance fields
	final Audio63354 activity;

	// constructors
	PlaybackProgressTask(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int elapsed = activity.audioService.getPosition();
				// A position of -1 is passed to the bar unchanged, and the text shows "0:00".
				if (elapsed != -1) {
					activity.seekBar.setProgress(elapsed);
					activity.setCurrentTimeText(TimeFormatter.format(elapsed));
				} else {
					activity.seekBar.setProgress(elapsed);
					activity.setCurrentTimeText("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
				}
			} else {
				// With no seek bar, a general status refresh runs instead of the progress update.
				Audio63354.refreshStatus();
			}
		}
	}
}
