/*
 * Turns a stream-metadata result for one item into Audio63374's track-info fields, then shows
 * dialog 2 after removing dialog 3. Non-empty metadata appends the song title to the item title
 * and builds a five-line block of online state, listener counts, peak, maximum and bitrate; any
 * other result gives the item title and an empty block. Artist, album and year are blanked in
 * every case.
 */
package com.MelreTor.AghaniKhalijya;

final class SecondaryMetadataCallback2 implements MetadataListener {

    private final Audio63374 player;

    private final AudioItem item;

    SecondaryMetadataCallback2(Audio63374 p, AudioItem i) {
        player = p;
        item = i;
    }

    public final void onMetadata(StreamMetadata metadata) {
        player.removeDialog(3);
        player.resetTrackInfoDialog();
        String newline = System.getProperty("line.separator");
        // Null and the shared StreamMetadata.empty() instance, compared by reference, both fall
        // through to the plain-title branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                // A blank line separates the item title from the song title, so "A" and "B" become
                // "A", an empty line, then "B".
                player.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                player.trackInfoTitle = item.getTitle();
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Any nonzero status is shown as online.
            stringBuilder.append(metadata.getStatus() != 0 ?
                    player.getString(R.string.metadata_status_online) :
                    player.getString(R.string.metadata_status_offline)
            );
            stringBuilder.append(newline);
            stringBuilder.append(player.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
                    metadata.getUniqueListeners()));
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
        player.trackInfoDescription = item.getDescription();
        // populateTrackInfoFields runs only after every field, including trackInfoDescription, has
        // been assigned.
        player.populateTrackInfoFields();
        player.showingTrackInfo = true;
        player.clearTrackInfoTask();
        player.showDialog(2);
    }
}
