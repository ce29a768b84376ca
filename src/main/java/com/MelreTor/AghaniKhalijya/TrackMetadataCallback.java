/*
 * Receives TrackInfo for one AudioItem, removes dialog 3 and clears the task, then fills the
 * Audio63359 activity's track-info fields and shows dialog 2. The title and description come from
 * the item. Artist, album and year come from the TrackInfo, or are blanked when it is null so that
 * no earlier values remain. Shoutcast text is always cleared.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackMetadataCallback implements TrackInfoCallback5 {

    final Audio63359 activity;
    final AudioItem item;

    TrackMetadataCallback (final Audio63359 activity_param,
      final AudioItem item_param) {
        this.activity = activity_param;
        this.item = item_param;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackTask();
        activity.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.getDescription();
        activity.formatTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoScrollPosition();
        activity.showDialog(2);
        return;
    }

}
