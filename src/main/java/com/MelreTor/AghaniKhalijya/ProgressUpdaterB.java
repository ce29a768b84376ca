/*
 * Updates Audio63369's seek bar and current-time text from the service position. It reposts
 * seekUpdater after 1000 ms for as long as the service is playing.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdaterB implements Runnable {

    final Audio63369 activity;

    ProgressUpdaterB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int pos = activity.audioService.getPosition();
                // For -1, the bar still receives -1, but the text is fixed at "0:00" instead of
                // being formatted.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // The next tick posts the seekUpdater field, so the loop only continues while
                    // that field is set. It stops after the first run once playing is false.
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
                }
            } else {
                Audio63369.resetProgressState();
            }
        }
    }
}
