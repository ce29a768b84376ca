/*
 * A Runnable that fills Audio65222's track-info fields with the item's title and description,
 * blanks the rest, resets the scroll and shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Used when the track cannot be read: only the title and description are shown, and the other
 * fields are emptied.
 */
final class ErrorPoster implements Runnable {

    final Audio65222 activity;
    final AudioItem item;

    ErrorPoster(Audio65222 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes away before dialog 2 appears.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Resets the scroll position so it does not carry over from earlier info.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
