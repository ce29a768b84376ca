/*
 * Moves Audio63367's seek bar and current-time text to the playback position. It reschedules
 * itself every second while the service reports playing.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdater implements Runnable {

    final Audio63367 activity;

    ProgressUpdater(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar as is, but the text shows "0:00"
                // instead of a formatted time.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    Audio63367.showCurrentTime(activity, Audio63367.formatTime(i));
                } else {
                    activity.seekBar.setProgress(i);
                    Audio63367.showCurrentTime(activity, "0:00");
                }

                if (activity.audioService.isPlaying()) {
                    // Reposts activity.progressRunnable rather than this instance. The loop ends
                    // on the first run after playback stops.
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                // Without a seek bar, progress state is reset and nothing is reposted.
                Audio63367.resetProgressState();
            }
        }
    }
}
