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
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
