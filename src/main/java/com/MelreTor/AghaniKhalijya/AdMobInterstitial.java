package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The Google interstitial shown before a screen starts. One ad is loaded at a time; a failed load
 * hands over to the fallback networks.
 */
final class AdMobInterstitial extends InterstitialHelperBase {
    private final InterstitialAdListener listener = new InterstitialAdListener(this);
    /** The screen that last asked for a start; a failed load places the fallback in it. */
    Activity activity;
    /** The ad loading or loaded; null once it failed or closed. */
    InterstitialAd interstitialAd;
    private boolean loading;
    /** The start waiting for the showing ad to close. */
    private Runnable afterAd;

    AdMobInterstitial(Activity activity) {
        this.activity = activity;
        load();
    }

    /**
     * Loads a new ad unless one is loading or loaded.
     */
    void load() {
        if (interstitialAd == null) {
            loading = true;
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdListener(listener);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the loaded ad over screen; action runs when it closes.
     *
     * @return false, with nothing shown, while no ad is loaded
     */
    boolean show(Activity screen, Runnable action) {
        if (interstitialAd == null || loading) {
            return false;
        }
        afterAd = action;
        onAdShown(screen);
        interstitialAd.show();
        return true;
    }

    void onLoadFinished() {
        loading = false;
    }

    /**
     * No ad came: the next fallback network gets the screen's content view.
     */
    void onLoadFailed() {
        new FallbackAdManager().showNextFallback(activity, activity.findViewById(android.R.id.content));
    }

    void onClosed() {
        Runnable action = afterAd;
        afterAd = null;
        action.run();
    }
}
