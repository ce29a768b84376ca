/*
 * Gathers the storage and caching switches that the cache code consults. Only the storage check
 * reads the device; the other two return constants.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.Environment;

/**
 * Static checks the cache code asks before it touches storage.
 */
public class PreferenceUtils {
    /**
     * True when external storage, where the cache directory lives, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        // Every other state, such as read-only, shared or removed, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a cache entry keeps its cached flag while its file is still on disk. The app offers
     * no setting for this, so it always does.
     */
    public static boolean keepCached() {
        return true;
    }

    /**
     * Whether queued downloads of remote tracks not yet on disk are started again when a screen
     * reconciles its cache entries. The app offers no setting for this, so they always are.
     */
    public static boolean isAutoCacheEnabled() {
        return true;
    }
}
