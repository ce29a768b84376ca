/*
 * A second set of ordinal-to-case tables with the same numbering as EnumSwitchMap, so a given case
 * number means the same constant in both. Its four int arrays cover PlaylistMode, PlaylistStatus,
 * PlaybackState and RepeatMode. Each array is sized to its enum and filled once in the static
 * initializer.
 */
package com.MelreTor.AghaniKhalijya;

final class EnumSwitchMapB {

    /**
     * Every ordinal is in range. Unlisted constants read 0, and SEQUENTIAL and SHUFFLE read 1 and
     * 2.
     */
    static final int[] playOrderValues = new int[PlaylistMode.values().length];
    static final int[] playlistErrorValues;
    static final int[] playbackStateValues;
    static final int[] repeatModeValues;

    static {
        // Each assignment is guarded on its own, so a NoSuchFieldError for one constant leaves its
        // slot 0 and does not stop class initialization.
        try {
            playOrderValues[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playOrderValues[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        // ERROR_SAVING is 1, ERROR_LOADING 2 and ERROR_EXPANDING 3; other statuses stay 0.
        playlistErrorValues = new int[PlaylistStatus.values().length];
        try {
            playlistErrorValues[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playlistErrorValues[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playlistErrorValues[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Preparing 1, Stopped 2, Playing 3, Paused 4; any further PlaybackState constant reads 0.
        playbackStateValues = new int[PlaybackState.values().length];
        try {
            playbackStateValues[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateValues[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateValues[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateValues[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        repeatModeValues = new int[RepeatMode.values().length];
        try {
            repeatModeValues[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            repeatModeValues[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            repeatModeValues[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
