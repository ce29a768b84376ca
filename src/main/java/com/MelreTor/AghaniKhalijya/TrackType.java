/*
 * Four track kinds, parsed from text tokens. Only STREAM counts as live.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * What a track is, from the type token the track arrays give it.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    /**
     * The type a token such as "asset" or "stream" names.
     */
    static TrackType fromToken(String token) {
        // Locale.US turns "file" into "FILE" even on a Turkish device. " Stream " gives STREAM; an
        // unknown token throws IllegalArgumentException and a null one throws
        // NullPointerException.
        return valueOf(token.trim().toUpperCase(java.util.Locale.US));
    }

    boolean isLiveStream() {
        return this == STREAM;
    }
}
