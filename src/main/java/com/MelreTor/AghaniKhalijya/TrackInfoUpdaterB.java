/*
 * Shows item-only track info in Audio63369. It removes dialog 3, resets track info and hides the
 * refresh progress, then fills title and description from the item and blanks the other fields. It
 * pushes the fields to the views and opens dialog 2 with showingTrackInfo set.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoUpdaterB implements Runnable {

    final Audio63369 activity;
    final AudioItem item;

    TrackInfoUpdaterB(Audio63369 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio63369.resetTrackInfo(activity);
        Audio63369.hideRefreshProgress(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63369.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
