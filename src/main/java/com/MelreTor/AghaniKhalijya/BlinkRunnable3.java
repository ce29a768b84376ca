/*
 * Each run flips the activity's current-time view between visible and invisible, using isBusy as
 * the blink phase.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Audio63350 activity;

    BlinkRunnable3(Audio63350 audio63350) {
        activity = audio63350;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            // When isBusy is true the view is shown and the flag flips, so the next run hides it;
            // a null view leaves the flag untouched.
            if (activity.isBusy) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }  else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.isBusy = !activity.isBusy;
        }
    }
}
