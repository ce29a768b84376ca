/*
 * Runnable that blinks Audio65217's current-time view between VISIBLE (0) and INVISIBLE (4). One
 * run makes one toggle, so the blink lasts only as long as the runnable keeps being run.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Each run flips the current-time view between shown and hidden. It does nothing until that view
 * exists.
 */
final class TickerListener implements Runnable {

    final Audio65217 activity;

    TickerListener(Audio65217 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Before the view exists a run changes nothing, not even the phase.
        if (activity.currentTimeView != null) {
            if (activity.pendingStop) {
                activity.currentTimeView.setVisibility(0);
            } else {
                activity.currentTimeView.setVisibility(4);
            }
            // pendingStop acts as the blink phase here, so the next run does the opposite.
            activity.pendingStop = !activity.pendingStop;
        }
    }
}
