/*
 * Toggles the activity's current-time view between visible and invisible on each run, flipping
 * blinkOn so successive runs alternate; with no view it does nothing, not even the flip.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio63313 activity;

    BlinkRunnable2(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkOn) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkOn = !activity.blinkOn;
        }
    }
}
