/*
 * Maps each constant's ordinal to a case number starting at 1 for four enums: PlaylistMode,
 * PlaylistStatus, PlaybackState and RepeatMode. Each array is sized by values().length, so every
 * ordinal has a slot, and any constant not listed keeps 0. All arrays are filled once, in the
 * static initializer, when the class is first used.
 */
package com.MelreTor.AghaniKhalijya;

// Ordinal lookup tables used by switch statements over these enums.
final class EnumSwitchMaps {
    static final int[] playOrderMap = new int[PlaylistMode.values().length];
    static final int[] playlistErrorMap;
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static {
        // Each assignment sits in its own try, so a constant missing from the enum at run time
        // leaves only its slot unset instead of failing class initialization.
        try {
            playOrderMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playOrderMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError2) {
        }
        // Only the three error statuses get numbers; any other PlaylistStatus constant maps to 0.
        playlistErrorMap = new int[PlaylistStatus.values().length];
        try {
            playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError3) {
        }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError4) {
        }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError5) {
        }
        playbackStateMap = new int[PlaybackState.values().length];
        try {
            playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError6) {
        }
        try {
            playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError7) {
        }
        try {
            playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError8) {
        }
        try {
            // Example: the slot at PlaybackState.Paused.ordinal() holds 4.
            playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError9) {
        }
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError10) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError11) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
