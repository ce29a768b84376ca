package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

/**
 * Static hooks around the starts and lifecycles of the app's screens. The ad and analytics
 * services they report to are not part of this build, so the lifecycle hooks record nothing.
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

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
