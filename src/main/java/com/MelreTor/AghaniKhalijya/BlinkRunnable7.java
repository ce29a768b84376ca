package com.MelreTor.AghaniKhalijya;

import android.view.View;

/**
 * Each run shows or hides blinkView, then flips the flag, so repeated runs make it blink;
 * INVISIBLE keeps its layout space.
 */
final class BlinkRunnable7 implements Runnable {
    final Audio65215 activity;

    BlinkRunnable7(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.blinkView != null) {
            if (activity.blinkVisible) {
                activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                activity.blinkView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
