/*
 * Receives a lookup result for one audio item and turns it into the activity's track-info dialog.
 * It removes dialog 3, clears the old track-info state, and fills the title, tag fields and
 * description. It then marks the info as showing, refreshes the view and shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class AltTrackInfoCallback implements TrackInfoCallback5 {
    final Audio65215 activity;
    final AudioItem item;

    AltTrackInfoCallback(Audio65215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio65215.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with artist, album and year left empty.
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
        Audio65215.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio65215.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
