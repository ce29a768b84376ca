/*
 * Builds four ordinal-indexed tables for PlaylistMode, PlaylistStatus, PlaybackState and
 * RepeatMode. Each listed constant's slot gets a fixed number starting at 1, and every other slot
 * stays 0. The static initializer runs once, when the class is first initialized. Each store is
 * wrapped so that a NoSuchFieldError for an absent constant only leaves that slot unset.
 */
package com.MelreTor.AghaniKhalijya;

final class ModeSwitchMapsAlt {
    /**
     * Created at declaration, unlike the other three, which are assigned inside the static block
     * before their first store.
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
        // PlaylistStatus lists only the three error constants; any other status reads 0 here.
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
        // Example: if Playing has ordinal k, slot k holds 3, and unnamed states stay 0.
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
