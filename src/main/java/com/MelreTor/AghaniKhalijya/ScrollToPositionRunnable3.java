/*
 * Scrolls the given ScrollView to the Audio63359 activity's trackInfoScrollY, reading the value
 * when run rather than when constructed, with the horizontal offset kept at 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {

    final Audio63359 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable3 (final Audio63359 activity_param,
      final ScrollView scrollView_param) {
        this.activity = activity_param;
        this.scrollView = scrollView_param;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
        return;
    }

}
