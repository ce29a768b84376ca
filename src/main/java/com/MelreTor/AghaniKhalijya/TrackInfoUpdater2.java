/*
 * Shows track info for an item without any lookup data in Audio63367. It closes dialog 3 and
 * clears fetch state, then takes title and description from the item and blanks artist, album,
 * year and shoutcast. It resets the scroll offset and opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoUpdater2 implements Runnable {

    final Audio63367 activity;
    final AudioItem item;

    TrackInfoUpdater2(Audio63367 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio63367.clearTrackBeingFetched(activity);
        Audio63367.clearFetchTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63367.clearTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
