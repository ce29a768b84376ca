/*
 * Kept as a Runnable so the restore can wait until the ScrollView is laid out. The offset is read
 * when it runs, not when the object is built.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls the info dialog back to the saved trackInfoScrollY, always with horizontal position 0.
 */
final class ScrollRestorer implements Runnable {

    final Audio65217 activity;
    final ScrollView view;

    ScrollRestorer(Audio65217 audio, ScrollView scrollView) {
        activity = audio;
        view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
