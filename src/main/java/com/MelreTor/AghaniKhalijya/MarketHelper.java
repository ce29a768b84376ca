/*
 * Builds and opens app-store links for the store that TARGET_MARKET fixes at build time. With the
 * value "google", both isAmazonMarket and isAlternateMarket return false.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. TARGET_MARKET names the store this build is made for.
 */
final class MarketHelper {
    private static final String TARGET_MARKET = "google";
    private static final String APP_ID_PREFIX = "details?id=";

    static boolean isAmazonMarket() {
        return "amazon".equals(TARGET_MARKET);
    }

    static boolean isAlternateMarket() {
        return "alternate".equals(TARGET_MARKET);
    }

    /**
     * The app id of a "details?id=" sublink, or an empty string for any other sublink.
     */
    static String getAmazonAppId(String subLink) {
        // Example: "details?id=com.x" gives "com.x", and "search?q=x" gives "".
        return subLink.startsWith(APP_ID_PREFIX) ? subLink.substring(APP_ID_PREFIX.length()) : "";
    }

    /**
     * The alternate store's page for the sublink's app, or null when it names no app.
     */
    static String getAlternateMarketLink(Context context, String subLink) {
        String appId = getAmazonAppId(subLink);
        return appId.length() > 0 ? "market://" + APP_ID_PREFIX + appId : null;
    }

    /**
     * Views the first link, or the second when nothing handles the first.
     */
    static void openMarketLink(Context context, String link, String fallbackLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException from this second start is not caught here and passes to
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
        }
    }
}
