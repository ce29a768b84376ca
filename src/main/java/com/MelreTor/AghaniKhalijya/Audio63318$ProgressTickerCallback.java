/*
 * Each run applies the current phase and then flips it, so successive runs alternate between
 * visible and invisible. It posts nothing itself, so whatever schedules it sets the blink rate.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Each run shows or hides Audio63318's elapsed time, so repeated runs make it blink.
 */
final class Audio63318$ProgressTickerCallback implements Runnable {
    final Audio63318 activity;

    Audio63318$ProgressTickerCallback(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void run() {
        if (activity.currentTimeView != null) {
            // pendingRefresh is the blink phase: 0 is View.VISIBLE and 4 is View.INVISIBLE.
            activity.currentTimeView.setVisibility(activity.pendingRefresh ? 0 : 4);
            activity.pendingRefresh = !activity.pendingRefresh;
        }
    }
}
