/*
 * CacheItem starts at NONE, and FileDeleteCallback sets READY once an entry's file is deleted.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * State of one cache entry: its download, and whether it is the track being played.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
