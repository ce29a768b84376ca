/*
 * The run first removes dialog 3 and clears the stored info item and task. It then fills the track
 * fields from the item alone, resets the scroll offset, sets showingTrackInfo and opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Shows Audio63318's info dialog with only the item's title and description, when the track
 * could not be opened.
 */
final class Audio63318$ShowErrorRunnable implements Runnable {
    final Audio63318 activity;
    final AudioItem item;

    Audio63318$ShowErrorRunnable(Audio63318 audio63318, AudioItem audioItem) {
        activity = audio63318;
        item = audioItem;
    }

    public final void run() {
        activity.removeDialog(3);
        Audio63318.clearInfoItem(activity);
        Audio63318.clearInfoTask(activity);
        activity.trackTitle = item.getTitle();
        // Artist, album, year and shoutcast are set to empty strings so that the dialog built from
        // these fields shows no values left from an earlier track.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio63318.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
