/*
 * Sets the seek bar and time label from the service position and, while playing, reposts
 * positionUpdater after 1000 ms, forming a one-second loop that ends when playback stops.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnableAlt implements Runnable {
	final Audio63339 activity;

	ProgressUpdateRunnableAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void run() {
		if (activity.audioService == null) {
			return;
		} if (activity.seekBar != null) {
			int i = activity.audioService.getPosition();
			boolean playing;
			// A -1 position still goes to setProgress but is shown as 0:00.
			if (i != -1) {
				activity.seekBar.setProgress(i);
				activity.setCurrentTime(TimeFormatter.format(i));
			} else {
				activity.seekBar.setProgress(i);
				activity.setCurrentTime("0:00");
			}
			playing = activity.audioService.isPlaying();
			if (playing)
				activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
		} else {
			activity.refreshPlaybackUi();
		}
	}
}
