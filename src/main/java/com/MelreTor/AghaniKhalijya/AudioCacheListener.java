/*
 * Callback through which an AudioCacheMap reports each status it sets for a source uri.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Told by AudioCacheMap whenever an entry's state is set.
 */
public interface AudioCacheListener {
    void onStatusChanged(String fromUri, CacheState status);
}
