/*
 * Both implementations shown accept a null info and blank the tag fields.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Receives the tags read by a track-info task (AssetLoadTask, FileLoadTask) on the main thread.
 */
public interface TrackInfoCallback5 {

    void onTrackInfo(TrackInfo info);
}
