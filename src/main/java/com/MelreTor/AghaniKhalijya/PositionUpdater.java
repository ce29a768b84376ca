/*
 * Refreshes Audio63343's playback display from its audio service each time it runs. It reads the
 * position once and sends it to the seek bar, and through Audio63343's formatter to the time
 * label. It then posts positionUpdater on the seek bar's queue, so the next run also happens on
 * the UI thread.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Moves the seek bar and time label of Audio63343 to the service's position.
 */
final class PositionUpdater implements Runnable {

    private final Audio63343 activity;

    PositionUpdater(Audio63343 a) {
        activity = a;
    }

    public final void run() {
        // With no service bound nothing is updated and nothing is reposted, which ends the loop.
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int progress = activity.audioService.getPosition();
                // A position of -1 is still passed to the bar, but the label shows "0:00".
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    Audio63343.setCurrentTime(activity, Audio63343.formatTime(progress));
                } else {
                    activity.seekBar.setProgress(progress);
                    Audio63343.setCurrentTime(activity, "0:00");
                }
                // Reposts itself every 1000 ms only while playing.
                if (activity.audioService.isPlaying()) {
                    // This posts the stored positionUpdater, so the loop carries on only if that
                    // field holds this runnable.
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
                }
            } else {
                Audio63343.access$3900();
            }
        }
    }
}
