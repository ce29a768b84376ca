/*
 * Receives stream metadata for one item, fills the activity's track-info fields from it, and
 * replaces dialog 3 with dialog 2. Non-empty metadata adds the current song to the title and
 * builds a status block of online state, listener counts, peak, maximum and bitrate from string
 * resources; otherwise only the item title is used. Tag fields are blanked, scrolling is reset and
 * the info task is cleared before the dialog shows.
 */
package com.MelreTor.AghaniKhalijya;

final class MetadataLoadCallback implements MetadataListener {

    private final Audio63371 player;

    private final AudioItem item;

    MetadataLoadCallback(Audio63371 p, AudioItem i) {
        player = p;
        item = i;
    }

    public final void onMetadata(StreamMetadata metadata) {
        player.removeDialog(3);
        Audio63371.clearInfoItem(player);

        String newline = System.getProperty("line.separator");
        // The comparison with StreamMetadata.empty() is by reference, so null and that exact
        // instance both take the fallback branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                // Title "X" with song "Y" gives "X", a blank line, then "Y"; an empty song title
                // leaves just "X".
                player.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                player.trackInfoTitle = item.getTitle();
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Any nonzero status is reported as online.
            stringBuilder.append(metadata.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline));
            stringBuilder.append(newline);
            stringBuilder.append(player.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(player.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(player.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
            stringBuilder.append(newline);
            stringBuilder.append(player.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            player.trackInfoShoutcast = stringBuilder.toString();
        } else {
            player.trackInfoTitle = item.getTitle();
            player.trackInfoShoutcast = "";
        }

        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackDetail = item.getDescription();
        Audio63371.resetTrackInfoScroll(player);

        player.showingTrackInfo = true;
        Audio63371.clearInfoTask(player);
        player.showDialog(2);
    }
}
