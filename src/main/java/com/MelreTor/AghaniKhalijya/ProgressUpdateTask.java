/*
 * Copies the audio service's playback position onto the seek bar and the current-time label. While
 * the service is playing, it posts the activity's progressRunnable again one second later.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateTask implements Runnable {
	ProgressUpdateTask(Audio63364 a) { audio = a; }
	
	@Override
	public void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				
				// A position of -1 shows "0:00" instead of formatting a negative time.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}

				if (audio.audioService.isPlaying()) {
					// Once the service stops playing, no further update is posted, so the cycle
					// ends until something posts the runnable again.
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			} else {
				// Without a seek bar no update is posted.
				Audio63364.isStartupEnabled();
			}
		}
	}
	
	final Audio63364 audio;
}
