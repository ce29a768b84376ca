/*
 * Each run flips the activity's current-time view between visible and invisible, using autoAdvance
 * as the toggle state: true makes the view visible and then becomes false. When there is no
 * current-time view, nothing changes.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkRunnable4 implements Runnable {

    final Audio63362 activity;

    BlinkRunnable4 (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void run() {
        // Toggle the current time's visibility so that it blinks.
        if (this.activity.currentTimeView != null) {
            if (this.activity.autoAdvance) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.autoAdvance = ((this.activity.autoAdvance) ?
              false : true);
        }
        return;
    }

}
