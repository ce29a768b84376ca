/*
 * Moves the given ScrollView to x 0 and the player's trackInfoScrollY, using whatever value the
 * field holds when the runnable executes.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollPositionRunnable implements Runnable {

    private final Audio63369 player;

    private final ScrollView scrollView;

    ScrollPositionRunnable(Audio63369 p, ScrollView sv) {
        player = p;
        scrollView = sv;
    }

    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
