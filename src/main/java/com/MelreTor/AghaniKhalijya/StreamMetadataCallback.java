/*
 * Fills the Audio63313 track info fields from stream metadata for one item, then opens dialog 2.
 * Before filling, it removes dialog 3 and calls clearInfoItem. Afterwards it resets the info
 * scroll, sets showingTrackInfo and calls clearInfoTask before showDialog. When metadata is
 * absent, the title is the item's own and the stream text is empty.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamMetadataCallback implements MetadataListener {
    final Audio63313 activity;
    final AudioItem item;

    StreamMetadataCallback(Audio63313 audio63313, AudioItem audioItem) {
        activity = audio63313;
        item = audioItem;
    }

    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.removeDialog(3);
        Audio63313.clearInfoItem(activity);
        // The empty check is by identity against StreamMetadata.empty(), so only that instance or
        // null takes this branch.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            activity.trackTitle = item.getTitle();
            activity.trackShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line, for example
            // "Station", a blank line, then "Artist - Song"; otherwise the title is unchanged.
            if (streamMetadata.getSongTitle().length() > 0) {
                activity.trackTitle = item.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                activity.trackTitle = item.getTitle();
            }
            // Status 0 reads as offline, any other value as online.
            String status = streamMetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) :
                    activity.getString(R.string.metadata_status_offline);
            StringBuilder sb = new StringBuilder();
            sb.append(status);
            sb.append(lineSeparator);
            // Current and unique listener counts share one formatted line; peak, maximum and
            // bitrate follow on their own lines.
            sb.append(activity.getString(R.string.metadata_current_listeners,
                    new Object[]{Integer.valueOf(streamMetadata.getCurrentListeners()),
                            Integer.valueOf(streamMetadata.getUniqueListeners())}));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(streamMetadata.getPeakListeners())}));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(streamMetadata.getMaxListeners())}));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(streamMetadata.getBitrate())}));
            activity.trackShoutcast = sb.toString();
        }
        // These fields are blanked so nothing from a previously shown track remains.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.getDescription();
        Audio63313.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio63313.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
