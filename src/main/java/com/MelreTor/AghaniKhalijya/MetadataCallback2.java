/*
 * Turns stream metadata for an item into the track-info dialog. The title may get the current song
 * appended, and a five-line status text is built from the online status, listener counts and
 * bitrate. Artist, album and year stay empty. It removes dialog 3 and resets state first, and
 * shows dialog 2 last.
 */
package com.MelreTor.AghaniKhalijya;

final class MetadataCallback2 implements MetadataListener {
    final Audio65215 activity;
    final AudioItem item;

    MetadataCallback2(Audio65215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata metadata) {
        activity.removeDialog(3);
        Audio65215.resetTrackInfoState(activity);

        // The empty() check is by reference; null or that object leaves a plain title and no
        // status text.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String ls = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: title Radio One with song Blue gives Radio One, a blank line, then
                // Blue, since two line separators sit between them.
                activity.trackInfoTitle = item.getTitle() + ls + ls + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            StringBuilder desc = new StringBuilder();
            // Any non-zero status reads as online.
            desc.append((metadata.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
            desc.append(ls);
            desc.append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            desc.append(ls);
            desc.append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
            desc.append(ls);
            desc.append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
            desc.append(ls);
            desc.append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            activity.trackInfoShoutcast = desc.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Audio65215.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio65215.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
