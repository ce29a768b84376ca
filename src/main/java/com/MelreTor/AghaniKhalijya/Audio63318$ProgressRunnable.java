/*
 * Each run reads the service position and writes it to the seek bar and the elapsed-time text. It
 * reposts itself on the seek bar one second later only while the service is playing, so the loop
 * ends by itself once playback stops.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Moves Audio63318's seek bar and elapsed time to the service's position, again every second
 * while playing.
 */
final class Audio63318$ProgressRunnable implements Runnable {
    final Audio63318 activity;

    Audio63318$ProgressRunnable(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void run() {
        if (activity.audioService != null && activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            // A position of -1 is still given to the bar, but the time shows "0:00".
            activity.seekBar.setProgress(position);
            activity.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        }
    }
}
