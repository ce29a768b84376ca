package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

/**
 * Static hooks around the starts and lifecycles of the app's screens: starts wait for an
 * interstitial ad, and the lifecycles reach the fallback ad networks.
 */
public final class ActivityTracker {
    /** The interstitial shown before starts; the first start makes it. */
    static AdMobInterstitial interstitial;

    /**
     * Called before each start: once the last ad closed or failed, a new one is loaded.
     */
    static void prepare() {
        if (interstitial != null) {
            interstitial.load();
        }
    }

    /**
     * With an ad loaded, it shows and the action runs when it closes; otherwise the action runs
     * at once.
     */
    static void runAfterAd(Activity activity, Runnable action) {
        if (interstitial == null) {
            interstitial = new AdMobInterstitial(activity);
        }
        interstitial.activity = activity;
        if (!interstitial.show(activity, action)) {
            action.run();
        }
    }

    static void onCreate(Activity activity) {
        FallbackAdManager.onCreate(activity);
    }

    static void onStart(Activity activity) {
        FallbackAdManager.onStart();
    }

    static void onResume(Activity activity) {
        FallbackAdManager.onResume(activity);
    }

    static void onPause(Activity activity) {
        FallbackAdManager.onPause(activity);
    }

    static void onStop(Activity activity) {
        FallbackAdManager.onStop();
    }

    static void onDestroy(Activity activity) {
        FallbackAdManager.onDestroy();
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
