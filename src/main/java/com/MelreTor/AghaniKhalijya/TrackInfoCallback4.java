/*
 * Handles a track-info lookup result for the Audio63375 activity. It removes dialog 3, resets the
 * old state, fills title, artist, album, year and description, and clears the stream text. It then
 * prepares the info, marks it showing, refreshes the view and shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoCallback4 implements TrackInfoCallback5 {
    final Audio63375 activity;
    final AudioItem item;

    TrackInfoCallback4(Audio63375 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio63375.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.getTitle();
        // With a null result, artist, album and year are left blank.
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
        Audio63375.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio63375.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
