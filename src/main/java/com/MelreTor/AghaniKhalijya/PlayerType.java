/*
 * Has a single constant, so a field of this type holds STREAM or null.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * The player the user prefers for remote tracks.
 */
public enum PlayerType {
    STREAM
}
