/*
 * Updates the screen's progress bar and elapsed time from AudioService. It reposts itself every
 * 1000 ms while audio is playing, so the updates stop once playback stops.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable
        implements Runnable {
    final Audio63293 activity;

    ProgressUpdateRunnable(Audio63293 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.progressBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 still goes to the progress bar, but the time text shows "0:00"
                // instead of a formatted value.
                if (position != -1) {
                    activity.progressBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.progressBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.progressBar.postDelayed((activity.progressRunnable), 1000L);
                }
            } else {
                Audio63293.isDebugEnabled();
            }
        }
    }
}
