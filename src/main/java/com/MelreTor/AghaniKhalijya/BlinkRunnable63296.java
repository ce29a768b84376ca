/*
 * A Runnable over Audio63296's time label and its loading flag. Each run reads the flag to pick
 * the visibility, then inverts the flag.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Each run switches the time label between visible (0) and invisible (4) and toggles loading, so
 * repeated runs make it blink.
 */
final class BlinkRunnable63296 implements Runnable {

    final Audio63296 audio;

    BlinkRunnable63296(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // With no time label, nothing changes, and that includes the flag.
        if(audio.currentTimeView != null)
        {
            if(audio.loading)
                audio.currentTimeView.setVisibility(0);
            else
                audio.currentTimeView.setVisibility(4);
            audio.loading = !audio.loading;
        }
    }
}
