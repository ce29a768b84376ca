/*
 * Copies the service's position into the seek bar and elapsed-time label. While playback
 * continues, it reposts activity.seekUpdater after 1000 ms, so updates stop once the service is no
 * longer playing.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable6 implements Runnable {

    private final Audio63371 activity;

    ProgressUpdateRunnable6(Audio63371 a) {
        activity = a;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int progress = activity.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time, though the bar still
                // receives -1.
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    Audio63371.setCurrentTime(activity, Audio63371.formatTime(progress));
                } else {
                    activity.seekBar.setProgress(progress);
                    Audio63371.setCurrentTime(activity, "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
                }
            } else {
                Audio63371.isDebugEnabled();
            }
        }
    }
}
