/*
 * Updates the seek bar and elapsed-time text from the player position, reposting itself every
 * second while playing. With no seek bar it refreshes the playback controls instead, and with no
 * service it does nothing.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressRunnable implements Runnable {
    final Audio65215 activity;

    ProgressRunnable(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) {
            return;
        }
        if (activity.seekBar != null) {
            int pos = activity.audioService.getPosition();
            // A position of -1 is still passed to the seek bar, but the text shows 0:00.
            if (pos != -1) {
                activity.seekBar.setProgress(pos);
                Audio65215.setCurrentTimeText(activity, TimeFormatter.format(pos));
            } else {
                activity.seekBar.setProgress(pos);
                Audio65215.setCurrentTimeText(activity, "0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        } else {
            Audio65215.refreshPlaybackControls();
        }
    }
}
