/*
 * trackInfoScrollY is read when the runnable runs, not when it is built, so later changes to the
 * field take effect; the horizontal scroll is always reset to 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls Audio63318's track-info view to its saved vertical offset.
 */
final class Audio63318$ScrollToBottomRunnable implements Runnable {
    final Audio63318 activity;
    final ScrollView scrollView;

    Audio63318$ScrollToBottomRunnable(Audio63318 audio63318, ScrollView view) {
        activity = audio63318;
        scrollView = view;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
