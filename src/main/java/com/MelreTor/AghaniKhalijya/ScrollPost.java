/*
 * Restores a scroll offset as a Runnable, so it can be posted to run after the ScrollView has laid
 * out. Before layout, scrollTo has no content to move into.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls the info dialog back to the saved trackInfoScrollY, always with horizontal position 0.
 */
final class ScrollPost implements Runnable {

    final Audio65222 activity;
    final ScrollView view;

    ScrollPost(Audio65222 audio, ScrollView scrollView) {
        activity = audio;
        view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
