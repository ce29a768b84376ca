/*
 * Periodic refresher for Audio63296's seek bar and time label. Each run copies the audio service's
 * position into both views. While the service plays, it posts audio.seekRunnable on the seek bar
 * one second later, so updates stay on the UI thread. Once playback stops, the loop must be posted
 * again from outside.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressUpdateRunnable63296 implements Runnable {

    final Audio63296 audio;

    ProgressUpdateRunnable63296(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Does nothing without a service. Without a seek bar it resets the player state instead.
        if(audio.audioService != null)
            if(audio.seekBar != null)
            {
                // The position is read once, so the bar and the label always show the same value
                // within a run.
                int i = audio.audioService.getPosition();
                // A position of -1 shows "0:00" as the time text.
                if(i != -1)
                {
                    audio.seekBar.setProgress(i);
                    // The bar takes the raw position, the same unit the seek listeners pass to
                    // seekTo; only the label gets it formatted.
                    audio.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTime("0:00");
                }
                // Reschedules itself every 1000 ms only while playing, so pausing or stopping ends
                // the loop.
                if(audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.seekRunnable, 1000L);
            } else
            {
                Audio63296.isDebugEnabled();
            }
    }
}
