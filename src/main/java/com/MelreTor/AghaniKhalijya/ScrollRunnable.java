/*
 * Scrolls the given view to the activity's trackInfoScrollY, with x fixed at 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Audio63375 activity;
    final ScrollView scrollView;

    ScrollRunnable(Audio63375 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
