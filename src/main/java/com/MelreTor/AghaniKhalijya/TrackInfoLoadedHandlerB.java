/*
 * Handles a finished track info lookup in Audio63369. It closes dialog 3 and resets track info,
 * then fills title and description from the item and artist, album and year from the result. It
 * pushes the fields to the views, sets showingTrackInfo, hides the refresh progress and opens
 * dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoLoadedHandlerB implements TrackInfoCallback5 {

    final Audio63369 activity;
    final AudioItem item;

    TrackInfoLoadedHandlerB(Audio63369 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio63369.resetTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();

        // With no result, the three lookup fields become empty strings, so earlier values are not
        // shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast block is always empty here, unlike the metadata path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // Fields are pushed to the views before the dialog is opened.
        Audio63369.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio63369.hideRefreshProgress(activity);
        activity.showDialog(2);
    }
}
