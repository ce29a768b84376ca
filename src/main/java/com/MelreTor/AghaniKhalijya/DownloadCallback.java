/*
 * Receives a live stream's metadata for Audio65222, writes it into the screen's trackInfo fields
 * and then shows the info dialog. It clears pendingLoad and trackInfoItem so the finished request
 * is no longer held. Its only inputs are the item's title and description and the metadata's song
 * title, status and listener figures.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Swaps dialog 3 for dialog 2 for a live stream. Null or empty metadata gives the track title
 * alone and an empty status text.
 */
final class DownloadCallback implements MetadataListener {

    final Audio65222 activity;
    final AudioItem item;

    DownloadCallback(Audio65222 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.removeDialog(3);
        // This is an identity check: only the shared empty instance counts, so another object that
        // holds no data still goes through the full branch.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String lineEnd = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives "Radio", two line ends, then "Tune". An
            // empty song title leaves only "Radio".
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Any non-zero status reads as online. Each later figure goes on its own line, giving
            // five lines in all with no trailing line end.
            activity.trackInfoShoutcast = (metadata.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                + lineEnd + activity.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())
                + lineEnd + activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                + lineEnd + activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                + lineEnd + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Artist, album and year do not apply to stream metadata.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingLoad = null;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
