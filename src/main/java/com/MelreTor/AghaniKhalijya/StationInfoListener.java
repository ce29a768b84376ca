/*
 * Turns stream metadata for a station into the fields shown by the screen's track info dialog. It
 * closes dialog 3, fills the info fields from the item and the metadata, then opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class StationInfoListener
        implements MetadataListener {
    final Audio63293 activity;
    final AudioItem item;

    StationInfoListener(Audio63293 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.removeDialog(3);
        Audio63293.clearInfoItem(activity);
        // Only the exact StreamMetadata.empty() instance counts as empty, because it is compared
        // by identity. A non-empty song title goes below the station title after a blank line, so
        // "Radio" and "Song" give "Radio", separator, separator, "Song".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                activity.infoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                activity.infoTitle = item.getTitle();
            }
            // Builds five lines: online when status is nonzero and offline when it is 0, then
            // current and unique listeners, peak, maximum and bitrate.
            activity.infoShoutcast = ((new StringBuilder()).append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(separator).append(activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(separator).append(activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(separator).append(activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(separator).append(activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())}))).toString();
        } else {
            activity.infoTitle = item.getTitle();
            activity.infoShoutcast = "";
        }
        // Station info has no artist, album or year, so these are blanked and values from an
        // earlier track do not reach the dialog.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.getDescription();
        Audio63293.resetTrackInfoScroll(activity);
        // showingTrackInfo is set before the dialog is shown, so the dialog sees complete data.
        activity.showingTrackInfo = true;
        Audio63293.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
