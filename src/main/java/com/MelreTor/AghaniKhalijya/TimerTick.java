/*
 * Runnable that blinks Audio63343's current-time label. Each run makes exactly one show-or-hide
 * step, so the label keeps blinking only while the runnable is run again and again.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Toggles the current-time label of Audio63343 on each run to make it blink.
 */
final class TimerTick implements Runnable {

    private final Audio63343 activity;

    TimerTick(Audio63343 a) {
        activity = a;
    }

    public final void run() {
        // Runs made before the label exists do nothing, and they leave skipStateSync unflipped.
        if (activity.currentTimeView != null) {
            // skipStateSync is the blink phase: it picks the state and is then flipped, so calls
            // alternate between visible (0) and invisible (4).
            if (activity.skipStateSync) {
                activity.currentTimeView.setVisibility(0);
            } else {
                activity.currentTimeView.setVisibility(4);
            }
            activity.skipStateSync = !activity.skipStateSync;
        }
    }
}
