/*
 * Copies the service position into the seek bar and the elapsed-time text. While the service is
 * playing it reposts seekUpdater one second later, so the loop stops by itself once playback is no
 * longer playing.
 */
package com.MelreTor.AghaniKhalijya;

final class AltProgressUpdateRunnable implements Runnable {
	final Audio63375 activity;
	
    AltProgressUpdateRunnable(Audio63375 audio63375) {
    	activity = audio63375;
	}

	public final void run() {
        if(activity.audioService != null) {
            if(activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 is handled separately: the bar still receives -1, but the text
                // shows 0:00 instead of a formatted negative time.
                if(i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            } else {
                // With no seek bar, the whole playback view is reset instead.
                activity.resetPlaybackView();
            }
        }
    }
}
