/*
 * Holds the two playing orders a playlist can take.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * The order a playlist plays in.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
