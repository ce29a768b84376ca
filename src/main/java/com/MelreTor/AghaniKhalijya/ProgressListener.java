/*
 * Blink step for Audio65222's elapsed-time label. Each run shows or hides it, so a repeating
 * driver such as ProgressTicker makes the label blink.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Each run flips the current-time view between shown and hidden. It does nothing until that view
 * exists.
 */
final class ProgressListener implements Runnable {

    final Audio65222 activity;

    ProgressListener(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.playRequested) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden label keeps its space
                // and the layout does not shift while it blinks.
                activity.currentTimeView.setVisibility(0);
            } else {
                activity.currentTimeView.setVisibility(4);
            }
            // playRequested acts as the blink phase here, so the next run does the opposite.
            activity.playRequested = !activity.playRequested;
        }
    }
}
