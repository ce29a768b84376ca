/*
 * Each run shows Audio63369's current-time view (0) when trackInfoPending is true and hides it (4)
 * otherwise, then inverts the flag, so successive runs alternate.
 */
package com.MelreTor.AghaniKhalijya;

final class VisibilityBlinkerB implements Runnable {

    final Audio63369 activity;

    VisibilityBlinkerB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // A null view skips both the visibility change and the flag flip.
        if (activity.timeCurrentView != null) {
            if (activity.trackInfoPending) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }

            activity.trackInfoPending = !activity.trackInfoPending;
        }
    }
}
