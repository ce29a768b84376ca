/*
 * Restores the track info scroll view to the vertical offset saved in trackInfoScrollY, always at
 * horizontal position 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio63313 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio63313 audio63313, ScrollView scrollView2) {
        activity = audio63313;
        scrollView = scrollView2;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
