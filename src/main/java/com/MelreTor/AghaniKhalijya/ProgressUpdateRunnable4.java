/*
 * Copies the player position into the seek bar and time text. While playing, it reposts the
 * activity's seekRunnable 1000 ms later, so updates repeat only during playback.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable4 implements Runnable {
	
	    final Audio63350 activity;

	    ProgressUpdateRunnable4(Audio63350 audio63350) {
	        activity = audio63350;
	    }

	    @Override
	    public final void run() {
	        if (activity.audioService != null) {
	            if (activity.seekBar != null) {
	                int i = activity.audioService.getPosition();
	                // A position of -1 still goes to the seek bar, but the text shows "0:00"
	                // instead of a formatted time.
	                if (i != -1) {
	                    activity.seekBar.setProgress(i);
	                    activity.setCurrentTimeText(TimeFormatter.format(i));
	                }  else {
	                    activity.seekBar.setProgress(i);
	                    activity.setCurrentTimeText("0:00");
	                }
	                if (activity.audioService.isPlaying()) {
	                	activity.seekBar.postDelayed(activity.seekRunnable, 1000L);
	                }
	            } else {
	                // Without a seek bar it only refreshes the status and does not repost.
	                Audio63350.refreshStatus();
	            }
	        }
	    }
	}
