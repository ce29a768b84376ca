/*
 * Completion callback for a tag fetch started from Audio63318. When the result arrives, it removes
 * dialog 3 and clears the activity's info item. It then copies the item's title and description
 * and the tag fields into the activity, resets the info scroll and task, sets showingTrackInfo and
 * shows dialog 2. Every field is assigned before showDialog(2) is called, and the Shoutcast field
 * is always set to empty.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Fills Audio63318's track-info fields from file tags, then replaces the loading dialog (3) with
 * the info dialog (2).
 */
final class Audio63318$TrackInfoCallback implements TrackInfoCallback5 {
    final Audio63318 activity;
    final AudioItem item;

    Audio63318$TrackInfoCallback(Audio63318 audio63318, AudioItem audioItem) {
        activity = audio63318;
        item = audioItem;
    }

    public final void onTrackInfo(TrackInfo info) {
        // removeDialog discards the managed dialog entirely, so a later showDialog(3) builds a new
        // one instead of reusing this one.
        activity.removeDialog(3);
        Audio63318.clearInfoItem(activity);
        activity.trackTitle = item.getTitle();
        // Without tags, artist, album and year are empty rather than null.
        if (info != null) {
            activity.trackArtist = info.getArtist();
            activity.trackAlbum = info.getAlbum();
            activity.trackYear = info.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio63318.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio63318.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
