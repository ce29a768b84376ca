/*
 * An AdNetwork that does nothing: it is never enabled, and every attempt to show an interstitial
 * or to add or show a banner returns false.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StubAdNetwork
        extends AdNetwork {

    @Override
    public final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    public final boolean addBanner(Activity activity, ViewGroup viewgroup, BannerCallback callback) {
        return false;
    }

    @Override
    protected final boolean showBanner(Activity activity, View view) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    /**
     * Both ids are 0, so this network has no distinct banner view id or network id.
     */
    @Override
    protected final int getBannerViewId() {
        return 0;
    }

    @Override
    protected final int getNetworkId() {
        return 0;
    }
}
