/*
 * Lookup tables map enum ordinals to small case numbers for switches over PlaylistMode,
 * PlaylistStatus, PlaybackState and RepeatMode. Each array is sized by its enum's values() length,
 * so a constant not listed here maps to 0. The static block fills the listed constants with 1, 2,
 * 3 and so on.
 */
package com.MelreTor.AghaniKhalijya;

final class EnumSwitchMaps2 {
    /**
     * Entries are SEQUENTIAL to 1 and SHUFFLE to 2; any other ordinal stays 0. This array is
     * created in its initializer, which runs before the static block.
     */
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistStatus;
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$PlaybackState;
    static final int[] $SwitchMap$com$MelreTor$AghaniKhalijya$RepeatMode;

    static {
        // Each assignment has its own try. If a constant is missing from the enum at run time, it
        // throws NoSuchFieldError, and only that entry is left at 0 while the rest are still
        // filled.
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$MelreTor$AghaniKhalijya$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The remaining arrays are created just before their entries are set, inside the same
        // static block.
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
        // For example, a switch on PlaybackState.Paused reads index Paused.ordinal() and gets case
        // 4.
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
