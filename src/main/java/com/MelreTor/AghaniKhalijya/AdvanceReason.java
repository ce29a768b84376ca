/*
 * Tells Playlist.advance why it moves; the album screen's next button passes MANUAL.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Why a playlist moves to another track.
 */
public enum AdvanceReason {
    MANUAL, TRACK_ENDED
}
