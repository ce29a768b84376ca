/*
 * Has a single value, so any switch over it has only one case.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * When a playlist's expandable entries are expanded.
 */
public enum ExpandMode {
    AUTOMATIC
}
