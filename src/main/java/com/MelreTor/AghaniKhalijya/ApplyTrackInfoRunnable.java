/*
 * Fills the Audio63359 activity's track-info fields from one AudioItem, removing dialog 3 first
 * and then showing dialog 2 with showingTrackInfo set. Only the title and description come from
 * the item.
 */
package com.MelreTor.AghaniKhalijya;

final class ApplyTrackInfoRunnable implements Runnable {

    final Audio63359 activity;
    final AudioItem item;

    ApplyTrackInfoRunnable (final Audio63359 activity_param,
      final AudioItem item_param) {
        this.activity = activity_param;
        this.item = item_param;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackTask();
        this.activity.clearTrackInfoScrollPosition();
        this.activity.trackInfoTitle = this.item.getTitle();
        // Artist, album, year and shoutcast text are blanked so that no values from an earlier
        // lookup remain.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        return;
    }

}
