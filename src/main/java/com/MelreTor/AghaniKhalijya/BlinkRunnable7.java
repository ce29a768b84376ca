/*
 * Blinks the current-time text: each run hides or shows it according to the activity's destroyed
 * flag and then inverts that flag, so repeated runs alternate visibility.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkRunnable7 implements Runnable {
    final Audio65215 activity;

    BlinkRunnable7(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Without a time view, the flag is left unchanged.
        if (activity.currentTimeView != null) {
            if (activity.destroyed) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.destroyed = !activity.destroyed;
        }
    }
}
