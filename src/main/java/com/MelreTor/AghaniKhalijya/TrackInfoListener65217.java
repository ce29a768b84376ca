/*
 * Callback for Audio65217's track-info fetch. The title and description come from the list item
 * and only artist, album and year from the tags. It then marks the fetch as finished and shows
 * dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Fills the info fields from a track-info result and swaps dialog 3 for dialog 2. A null result
 * leaves artist, album and year empty rather than stale.
 */
final class TrackInfoListener65217 implements TrackInfoCallback5 {

    final Audio65217 activity;
    final AudioItem item;

    TrackInfoListener65217(Audio65217 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards the managed dialog, so a later showDialog(3) builds it again
        // instead of reusing it.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked for every result, whether the tags were read or not.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // New track info is shown from its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Both are cleared before the dialog shows, so the finished fetch and its item are no
        // longer held.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
