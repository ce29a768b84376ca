/*
 * Lists the three repeat choices, from none through one track to the whole list.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * What plays after the last track, or after the current one.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
