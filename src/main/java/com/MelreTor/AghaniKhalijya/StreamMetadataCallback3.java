/*
 * Receives stream metadata for one AudioItem, removes dialog 3 and clears the task, then fills the
 * Audio63362 activity's track-info fields and shows dialog 2. A non-empty song title is added
 * under the item title, and the stream's status, listener counts and bitrate become the shoutcast
 * text. Null or empty metadata leaves just the item title with no shoutcast text. Artist, album
 * and year are blanked on every path.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamMetadataCallback3 implements MetadataListener {

    final Audio63362 activity;
    final AudioItem item;

    StreamMetadataCallback3 (final Audio63362 activity_param,
      final AudioItem item_param) {
        this.activity = activity_param;
        this.item = item_param;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackTask();
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            final String connector = System.getProperty("line.separator");
            // Show the song information in the title, append the shoutcast information later.
            if (metadata.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() +
                  connector + connector + metadata.getSongTitle();
            }
            else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; each statistic follows
            // on its own line, formatted through a string resource.
            this.activity.trackInfoShoutcast = (
              ((metadata.getStatus() != 0) ?
              this.activity.getString(R.string.metadata_status_online) :
              this.activity.getString(R.string.metadata_status_offline)) +
              connector +
              this.activity.getString(R.string.metadata_current_listeners,
              new Integer(metadata.getCurrentListeners()),
              new Integer(metadata.getUniqueListeners())) +
              connector +
              this.activity.getString(R.string.metadata_peak_listeners,
              new Integer(metadata.getPeakListeners())) +
              connector +
              this.activity.getString(R.string.metadata_max_listeners,
              new Integer(metadata.getMaxListeners())) +
              connector +
              this.activity.getString(R.string.metadata_bitrate,
              new Integer(metadata.getBitrate())));
        }
        else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoScrollPosition();
        this.activity.showDialog(2);
        return;
    }

}
