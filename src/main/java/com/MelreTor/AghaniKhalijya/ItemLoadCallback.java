/*
 * Runs when tag reading for one track finishes: it closes dialog 3, fills the activity's
 * track-info fields from the item and from the tags, and then opens dialog 2. The activity holds
 * these fields between calls; ItemLoadCallback sets showingTrackInfo to true, and OkListener sets
 * it back to false.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Fills the track-info fields of Audio63343 from file tags, then shows dialog 2.
 */
final class ItemLoadCallback implements TrackInfoCallback5 {

    private final Audio63343 activity;

    private final AudioItem item;

    ItemLoadCallback(Audio63343 a, AudioItem i) {
        activity = a;
        item = i;
    }

    public final void onTrackInfo(TrackInfo tags) {
        activity.removeDialog(3);
        Audio63343.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // With no tags, artist, album and year become empty strings, never null.
        if (tags != null) {
            activity.trackInfoArtist = tags.getArtist();
            activity.trackInfoAlbum = tags.getAlbum();
            activity.trackInfoYear = tags.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A tagged track has no stream statistics, so the Shoutcast field is always set empty on
        // this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63343.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio63343.clearLoadTask(activity);
        activity.showDialog(2);
    }
}
