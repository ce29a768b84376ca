/*
 * The values a playlist stores through setPlaybackState; a new Playlist starts at Stopped.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * The audio service's player state.
 */
public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}
