/*
 * Moves the Audio63362 activity's seek bar and current-time text to the AudioService's position.
 * While the service is playing, it posts seekBarUpdater on the seek bar to run again one second
 * later. Nothing happens without a bound service.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable5 implements Runnable {

    final Audio63362 activity;

    ProgressUpdateRunnable5 (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                // Update the progress bar's position.
                final int position = this.activity.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the time text then reads
                // 0:00 instead of a formatted -1.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }
                // Reschedule and update again if the current track is playing.
                if (this.activity.audioService.isPlaying()) {
                    // Rescheduling stops once playback stops, so the updater must be posted again
                    // from elsewhere to resume.
                    this.activity.seekBar.postDelayed(this.activity.seekBarUpdater,
                      1000);
                }
            }
            else {
                // Without a seek bar, only isFirstRunDone runs.
                Audio63362.isFirstRunDone();
            }
        }
        return;
    }

}
