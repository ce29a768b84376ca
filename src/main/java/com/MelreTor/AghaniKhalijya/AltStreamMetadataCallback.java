/*
 * Turns stream metadata for one audio item into the track info fields of Audio63318, then shows
 * dialog 2. It first removes dialog 3 and calls clearInfoItem. It then fills the title, the stream
 * text and the description. Last, it resets the info scroll, sets showingTrackInfo and calls
 * clearInfoTask before showDialog. With no metadata, only the item's own title and description are
 * used.
 */
package com.MelreTor.AghaniKhalijya;

final class AltStreamMetadataCallback implements MetadataListener {
    final Audio63318 activity;
    final AudioItem item;

    AltStreamMetadataCallback(Audio63318 audio63318, AudioItem audioItem) {
        activity = audio63318;
        item = audioItem;
    }

    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.removeDialog(3);
        Audio63318.clearInfoItem(activity);
        // Null and the StreamMetadata.empty() instance (compared by identity) both mean there is
        // nothing beyond the item itself to show.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            activity.trackTitle = item.getTitle();
            activity.trackShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");

            // For item title "Radio" and song "Hits" the title becomes "Radio", two line breaks,
            // then "Hits"; an empty song title leaves just "Radio".
            if (streamMetadata.getSongTitle().length() > 0) {
                activity.trackTitle = item.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                activity.trackTitle = item.getTitle();
            }

            // Any non-zero status counts as online.
            String status = streamMetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) :
                    activity.getString(R.string.metadata_status_offline);

            // Five lines follow, joined by the platform line separator: the status, current and
            // unique listeners together, peak, maximum and bitrate.
            StringBuilder sb = new StringBuilder();
            sb.append(status);
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamMetadata.getCurrentListeners()),
                    Integer.valueOf(streamMetadata.getUniqueListeners())));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamMetadata.getPeakListeners())));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamMetadata.getMaxListeners())));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamMetadata.getBitrate())));

            activity.trackShoutcast = sb.toString();
        }
        // Artist, album and year are blanked so values from an earlier track do not show.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.getDescription();
        Audio63318.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio63318.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
