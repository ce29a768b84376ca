/*
 * Scrolls the given ScrollView to x 0 and Audio63367's trackInfoScrollY, reading the offset when
 * run, not when constructed.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {

    final Audio63367 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable4(Audio63367 audio, ScrollView view) {
        activity = audio;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
