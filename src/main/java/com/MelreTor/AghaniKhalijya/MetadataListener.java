/*
 * Single-method callback; implementers receive the parsed StreamMetadata object.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Receives a live stream's server statistics from RemoteTrackInfoTask on the main thread.
 */
public interface MetadataListener {

    void onMetadata(StreamMetadata metadata);
}
