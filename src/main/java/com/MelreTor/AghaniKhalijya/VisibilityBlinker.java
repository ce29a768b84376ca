/*
 * Each run toggles Audio63367's current-time view between visible (0) and invisible (4) based on
 * handlerRunning, then flips the flag, so repeated runs make it blink.
 */
package com.MelreTor.AghaniKhalijya;

final class VisibilityBlinker implements Runnable {

    final Audio63367 activity;

    VisibilityBlinker(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // With no view, the flag is not flipped either.
        if (activity.timeCurrentView != null) {
            if (activity.handlerRunning) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            activity.handlerRunning = !activity.handlerRunning;
        }
    }
}
