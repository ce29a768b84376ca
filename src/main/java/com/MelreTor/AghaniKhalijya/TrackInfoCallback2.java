/*
 * Receives TrackInfo for one AudioItem, removes dialog 3 and clears the task, then fills the
 * Audio63362 activity's track-info fields and shows dialog 2. The title and description come from
 * the item. Artist, album and year come from the TrackInfo, or are blanked when it is null so that
 * no earlier values remain. Shoutcast text is always cleared.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoCallback2 implements TrackInfoCallback5 {

    final Audio63362 activity;
    final AudioItem item;

    TrackInfoCallback2 (final Audio63362 activity_param,
      final AudioItem item_param) {
        this.activity = activity_param;
        this.item = item_param;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoScrollPosition();
        this.activity.showDialog(2);
        return;
    }

}
