/*
 * Audio63343's MetadataListener for a stream. It removes dialog 3, clears the pending item through
 * clearTrackInfoItem, builds the title and status text from the metadata and blanks the tag
 * fields. It then sets showingTrackInfo, clears the load task and shows dialog 2, and
 * CancelListener resets showingTrackInfo later.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Fills the track-info fields of Audio63343 from stream metadata, then shows dialog 2.
 */
final class ItemCallback implements MetadataListener {

    private final Audio63343 activity;

    private final AudioItem item;

    ItemCallback(Audio63343 a, AudioItem i) {
        activity = a;
        item = i;
    }

    public final void onMetadata(StreamMetadata metadata) {
        activity.removeDialog(3);
        Audio63343.clearTrackInfoItem(activity);

        String newline = System.getProperty("line.separator");
        // The empty instance is compared by identity, so only null or StreamMetadata.empty()
        // itself takes the title-only branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // A song title goes after a blank line, e.g. "Station\n\nSong".
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Produces five lines: status; current and unique listeners; peak; max; bitrate. Each
            // is filled into a string resource, and there is no trailing line end.
            StringBuilder stringBuilder = new StringBuilder();
            // Any non-zero status counts as online.
            stringBuilder.append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
            stringBuilder.append(newline);
            stringBuilder.append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            activity.trackInfoShoutcast = stringBuilder.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        // Stream metadata has no tag fields, so these are always cleared.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll is reset so the dialog does not keep an earlier position.
        Audio63343.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The load task is cleared after showingTrackInfo is set and before the dialog is shown.
        Audio63343.clearLoadTask(activity);
        activity.showDialog(2);
    }
}
