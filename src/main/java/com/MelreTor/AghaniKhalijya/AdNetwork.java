/*
 * Base type for one ad network: subclasses show interstitials, add and show banners, and report
 * whether they are enabled along with their banner view and network ids. fallbackListener and
 * isFallback are package-visible so the fallback manager can fill them in. The lifecycle hooks
 * default to empty bodies, so a subclass overrides only those it needs.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network FallbackAdManager can turn to. A network chosen as a fallback gets the manager as
 * its listener, so its own failure can ask for the next one.
 */
public abstract class AdNetwork {
    FallbackListener fallbackListener;
    boolean isFallback;

    public abstract boolean showInterstitial(Activity activity);

    public abstract boolean addBanner(Activity activity, ViewGroup viewgroup, BannerCallback callback);

    protected abstract boolean showBanner(Activity activity, View view);

    protected abstract boolean isEnabled();

    protected abstract int getBannerViewId();

    protected abstract int getNetworkId();

    /**
     * Lifecycle of the screen the network shows on. A network that keeps no state ignores it.
     */
    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
