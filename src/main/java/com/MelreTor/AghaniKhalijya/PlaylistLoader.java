/*
 * Declares the cache operations that the download service and its receivers share, each addressed
 * by the source uri. It covers lookups of an entry's presence, item, state and file locations, and
 * updates of its flags, path and progress. One listener can be attached to hear about changes.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * The audio cache as seen by AudioCacheService and its receivers. Every entry is keyed by the
 * uri it was downloaded from.
 */
public interface PlaylistLoader {
    boolean contains(String fromUri);

    CacheItem getItem(String fromUri);

    CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getCacheDirPath();

    String getFileName(String fromUri);

    String getTempPath(String fromUri);

    boolean isDownloading(String fromUri);

    void setCached(String fromUri, boolean cached);

    void setStatus(String fromUri, CacheState status);

    void setPath(String fromUri, String path);

    void setProgress(String fromUri, int progress);

    void updateItem(String fromUri, int progress, CacheState status);

    void setListener(AudioCacheListener listener);
}
