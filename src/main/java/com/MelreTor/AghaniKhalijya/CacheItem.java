/*
 * Holds one cache entry in package-visible fields; only state and cached have getters.
 */
package com.MelreTor.AghaniKhalijya;

import java.io.Serializable;

/**
 * One entry of the audio cache: the local file a uri is downloaded to, its state, whether the
 * file is complete and how far its download got. Serializable so AudioCacheSaver can write it.
 */
public class CacheItem implements Serializable {
    /**
     * The stream version stays fixed as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts as empty text rather than null, so an entry with no file still has a non-null path.
     */
    String path = "";
    CacheState state = CacheState.NONE;
    boolean cached;
    int progress;

    /**
     * A fresh entry with no file, state NONE and not cached; returned for uris not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCached() {
        return cached;
    }
}
