/*
 * Runs one blink step: it shows or hides blinkingView according to blinkVisible, then flips that
 * flag.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkRunnable
        implements Runnable {
    final Audio63293 activity;

    BlinkRunnable(Audio63293 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // flag ends as the negation of blinkVisible: true shows the view and stores false, and
        // false hides it and stores true.
        boolean flag = false;
        if (activity.blinkingView != null) {
            if (activity.blinkVisible) {
                activity.blinkingView.setVisibility(View.VISIBLE);
            } else {
                activity.blinkingView.setVisibility(View.INVISIBLE);
            }
            if (!activity.blinkVisible) {
                flag = true;
            }
            activity.blinkVisible = flag;
        }
    }
}
