/*
 * Keeps Audio65217's seek bar and time text in step with the audio service. It reads the position
 * once per run and schedules the next run through the seek bar's own message queue.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Copies the service position to the seek bar and time label, then reposts itself once a second
 * while playing.
 */
final class ProgressUpdater65217 implements Runnable {

    final Audio65217 activity;

    ProgressUpdater65217(Audio65217 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // If either the service or the seek bar is missing, nothing is updated and nothing is
        // reposted, so the loop ends here.
        if (activity.audioService != null && activity.seekBar != null) {
            int i = activity.audioService.getPosition();
            // A position of -1 shows "0:00" rather than a formatted time.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setCurrentTime(TimeFormatter.format(i));
            } else {
                activity.seekBar.setProgress(i);
                activity.setCurrentTime("0:00");
            }

            // It reposts only while playing, so after a pause or stop this loop ends until
            // progressRunnable is posted again.
            if (activity.audioService.isPlaying()) {
                // This posts progressRunnable, not this object, so the loop continues only while
                // that field refers to this runnable.
                activity.seekBar.postDelayed(activity.progressRunnable, 1000);
            }
        }
    }
}
