/*
 * Copies the service position into the seek bar and elapsed-time text. While the service is
 * playing it reposts seekUpdater after one second, so updates stop once playback is no longer
 * playing. A missing seek bar resets the playback view instead.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable7 implements Runnable {
	final Audio63374 activity;
	
    ProgressUpdateRunnable7(Audio63374 audio63374) {
    	activity = audio63374;
	}

	public final void run() {
        if(activity.audioService != null) {
            if(activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 still goes to the bar, but the text shows 0:00 instead of a
                // formatted negative time.
                if(i != -1) {
                    activity.seekBar.setProgress(i);
                    Audio63374.setCurrentTimeTextOf(activity, Audio63374.formatTime(i));
                } else {
                    activity.seekBar.setProgress(i);
                    Audio63374.setCurrentTimeTextOf(activity, "0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            } else {
                activity.resetPlaybackView();
            }
        }
    }
}
