/*
 * Sets the seek bar and time label from the service position and, while playing, reposts
 * progressRunnable after 1000 ms, forming a one-second loop that ends when playback stops.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable3 implements Runnable {
	final Audio63325 activity;

	ProgressUpdateRunnable3(Audio63325 audio63325) {
		activity = audio63325;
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
				activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
		} else {
			activity.refreshPlaybackUi();
		}
	}
}
