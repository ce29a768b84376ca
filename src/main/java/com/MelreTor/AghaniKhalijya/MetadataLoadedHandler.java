/*
 * Turns stream metadata for one item into the track info shown by Audio63369. It closes dialog 3
 * and resets track info, then builds the title and a status block from the metadata. The remaining
 * fields come from the item. Finally it pushes the fields to the views, hides the refresh progress
 * and opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class MetadataLoadedHandler implements MetadataListener {

    final Audio63369 activity;
    final AudioItem item;

    MetadataLoadedHandler(Audio63369 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata meta) {
        activity.removeDialog(3);
        Audio63369.resetTrackInfo(activity);
        // A null result, or the shared empty instance (compared by reference), falls back to the
        // item title and an empty status block.
        if (meta == null || meta == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            // Example: item title "X" with song "Y" gives "X", two line separators, then "Y". An
            // empty song title leaves just "X".
            if (meta.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + sep + sep + meta.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // The status block has five lines: online or offline depending on whether getStatus()
            // is non-zero, then current and unique listeners, peak, max and bitrate. Lines are
            // joined by the platform line separator, with none after the last.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(meta.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(sep)
                    .append(activity.getString(R.string.metadata_current_listeners, meta.getCurrentListeners(), meta.getUniqueListeners())).append(sep)
                    .append(activity.getString(R.string.metadata_peak_listeners, meta.getPeakListeners())).append(sep)
                    .append(activity.getString(R.string.metadata_max_listeners, meta.getMaxListeners())).append(sep)
                    .append(activity.getString(R.string.metadata_bitrate, meta.getBitrate())).toString();
        }

        // Artist, album and year are set to empty strings, so values from an earlier lookup do not
        // remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // The fields reach the views before showingTrackInfo is set and dialog 2 opens.
        Audio63369.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio63369.hideRefreshProgress(activity);
        activity.showDialog(2);
    }
}
