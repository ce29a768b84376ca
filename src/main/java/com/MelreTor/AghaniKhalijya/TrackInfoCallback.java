/*
 * Turns a looked-up TrackInfo for one item into the Audio63313 track info fields and shows dialog
 * 2, after first removing dialog 3 and calling clearInfoItem.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoCallback implements TrackInfoCallback5 {
    final Audio63313 activity;
    final AudioItem item;

    TrackInfoCallback(Audio63313 audio63313, AudioItem audioItem) {
        activity = audio63313;
        item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio63313.clearInfoItem(activity);
        activity.trackTitle = item.getTitle();
        // A null result blanks artist, album and year instead of failing; the stream text is
        // always empty on this path.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.getArtist();
            activity.trackAlbum = trackInfo.getAlbum();
            activity.trackYear = trackInfo.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio63313.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio63313.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
