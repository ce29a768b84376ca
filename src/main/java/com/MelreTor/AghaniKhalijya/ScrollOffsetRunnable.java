/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, read when the runnable
 * executes rather than when it was created.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollOffsetRunnable implements Runnable {

    private final Audio63371 player;

    private final ScrollView scrollView;

    ScrollOffsetRunnable(Audio63371 p, ScrollView sv) {
        player = p;
        scrollView = sv;
    }

    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
