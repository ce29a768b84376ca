/*
 * Shows the track-info dialog for an item from its title and description alone, with artist,
 * album, year and stream text blank. The view refresh here runs right after the reset, before the
 * new fields are set and prepared.
 */
package com.MelreTor.AghaniKhalijya;

final class ApplyAltItemRunnable implements Runnable {
    final Audio65215 activity;
    final AudioItem item;

    ApplyAltItemRunnable(Audio65215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio65215.resetTrackInfoState(activity);
        Audio65215.updateTrackInfoView(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio65215.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
