/*
 * Drops dialog 3 and resets and refreshes the track-info view. It fills only the title and
 * description, leaving the other fields empty, then prepares the info, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class ApplyItemRunnable implements Runnable {
    final Audio63375 activity;
    final AudioItem item;

    ApplyItemRunnable(Audio63375 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio63375.resetTrackInfoState(activity);
        Audio63375.updateTrackInfoView(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63375.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
