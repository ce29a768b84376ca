/*
 * Posted form of a scroll restore. Running it after layout matters, because ScrollView clamps
 * scrollTo to the height of its content.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view of Audio63343 to its saved vertical offset.
 */
final class ScrollToBottom implements Runnable {

    private final Audio63343 activity;

    private final ScrollView scrollView;

    ScrollToBottom(Audio63343 a, ScrollView sv) {
        activity = a;
        scrollView = sv;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
