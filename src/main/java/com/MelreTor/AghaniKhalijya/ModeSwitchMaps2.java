/*
 * Holds four lookup tables, one per enum, each indexed by a constant's ordinal. Each listed
 * constant gets a fixed case number counting up from 1, and ordinals with no entry stay 0. Every
 * store sits in its own try block, so a constant missing at run time raises a NoSuchFieldError
 * that is swallowed. That slot then stays 0 while the rest still fill.
 */
package com.MelreTor.AghaniKhalijya;

final class ModeSwitchMaps2 {
    /**
     * Sized by values().length, so the table covers every ordinal even if constants are added; any
     * unlisted slot reads 0.
     */
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus;
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState;
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode;

    static {
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: Preparing maps to 1 and Paused to 4 at their ordinal positions, whatever those
        // ordinals are.
        $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
