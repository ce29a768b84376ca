/*
 * Handles a finished track info lookup in Audio63367. It closes dialog 3 and clears the track
 * being fetched, then sets the title and description from the item and artist, album and year from
 * the result. It then clears the scroll offset and the fetch task, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoLoadedHandler implements TrackInfoCallback5 {

    final Audio63367 activity;
    final AudioItem item;

    TrackInfoLoadedHandler(Audio63367 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audio63367.clearTrackBeingFetched(activity);
        activity.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year instead of keeping a previous track's
        // values.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll offset is cleared, so the new dialog starts at the top rather than at the
        // previous track's position.
        Audio63367.clearTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio63367.clearFetchTask(activity);
        activity.showDialog(2);
    }
}
