package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service, not part of this build).
 * It never shows an ad: a load reports "no fill" to the listener, as the SDK does when it has no
 * ad. Only a test's own call makes it report a loaded ad instead, and then the ad's close.
 */
public class InterstitialAd {
    /** The SDK's error code for a request that found no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    };

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Reports the failure later on the main thread, as the SDK reports its load results.
     */
    public void loadAd(AdRequest request) {
        handler.post(noFill);
    }

    /**
     * Shows nothing: no ad is ever loaded outside tests.
     */
    public void show() {
    }

    /**
     * For tests only: the pending load reports a loaded ad instead of its failure.
     */
    public void reportLoaded() {
        // Removing the posted no-fill first means the listener hears one outcome, not a load
        // followed by a failure. The SDK has no such call; it reports whatever its ad request
        // actually returned.
        handler.removeCallbacks(noFill);
        listener.onAdLoaded();
    }

    /**
     * For tests only: the shown ad reports that the user closed it.
     */
    public void reportClosed() {
        listener.onAdClosed();
    }
}
