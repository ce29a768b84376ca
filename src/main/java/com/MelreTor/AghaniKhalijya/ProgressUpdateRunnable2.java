/*
 * Refreshes the seek bar and time label from the service position. While playing, it re-posts
 * activity.progressRunnable on the seek bar every 1000 ms; once playback stops, the chain ends
 * until something posts it again.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio63313 activity;

    ProgressUpdateRunnable2(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows "0:00".
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                    return;
                }
                return;
            }
            Audio63313.isDebugEnabled();
        }
    }
}
