/*
 * Failure path of an Audio63343 info lookup whose track could not be opened. It closes the
 * progress dialog, clears the lookup state, fills the info fields from the AudioItem alone and
 * opens the info dialog at the top.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Shows the track info of Audio63343 with only title and description, when the track could not
 * be opened.
 */
final class ShowLoadError implements Runnable {

    private final Audio63343 activity;

    private final AudioItem item;

    ShowLoadError(Audio63343 a, AudioItem i) {
        activity = a;
        item = i;
    }

    public final void run() {
        activity.removeDialog(3);
        Audio63343.clearTrackInfoItem(activity);
        Audio63343.clearLoadTask(activity);
        activity.trackInfoTitle = item.getTitle();
        // Every field the lookup would have filled is blanked, so nothing from an earlier track
        // stays on screen.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63343.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
