package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

/**
 * Static hooks around the starts of the app's screens.
 */
public final class ActivityTracker {

    /**
     * Called before each start. No interstitial is loaded in this build, so there is nothing to
     * get ready.
     */
    static void prepare() {
    }

    /**
     * No interstitial is showing, so the action runs at once.
     */
    static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }
}
