/*
 * Reads trackInfoScrollY at run time, so posting it later restores whatever offset Audio65215
 * holds at that moment, once the ScrollView has content to scroll.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls the info dialog back to the saved trackInfoScrollY, always with horizontal position 0.
 */
final class ScrollRunnable65215 implements Runnable {
    final Audio65215 activity;
    final ScrollView view;

    ScrollRunnable65215(Audio65215 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
