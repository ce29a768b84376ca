/*
 * Wraps Color.parseColor, which also accepts "#aarrggbb" and some colour names, and returns the
 * packed int colour.
 */
package com.MelreTor.AghaniKhalijya;

import android.graphics.Color;

/**
 * Reads the colours the screens give as "#rrggbb" text.
 */
public final class ColorParser {

    /**
     * @throws IllegalArgumentException for text that is no colour
     */
    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
