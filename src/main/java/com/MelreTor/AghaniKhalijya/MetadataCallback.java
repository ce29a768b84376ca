/*
 * Fills the owner's track-info fields from a stream metadata result for one track, then swaps the
 * loading dialog for the info dialog. The title comes from the track and is extended with the
 * current song title when there is one. A station summary is built from status, listener counts
 * and bitrate, while artist, album and year are blanked.
 */
package com.MelreTor.AghaniKhalijya;

final class MetadataCallback implements MetadataListener {
    final Audio63296 audio;
    final AudioItem track;

    MetadataCallback(Audio63296 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.removeDialog(3);
        Audio63296.clearInfoItem(audio);
        // A null or empty result keeps only the track title and leaves the station summary empty.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            audio.infoTitle = this.track.getTitle();
            audio.infoShoutcast = "";
        } else {
            // Two separators put a blank line between the track title and the song title.
            String lineEnd = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio.infoTitle = this.track.getTitle() + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                audio.infoTitle = this.track.getTitle();
            }
            StringBuilder stringBuilder = new StringBuilder();
            // A nonzero status selects the online string; for example, status 1 with 5 current and
            // 3 unique listeners gives the online line, then the listeners line, each joined by
            // the separator.
            stringBuilder.append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(lineEnd).append(audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(lineEnd).append(audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(lineEnd).append(audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(lineEnd).append(audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())}));
            audio.infoShoutcast = stringBuilder.toString();
        }
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoDescription = this.track.getDescription();
        // The scroll reset and the flag come before showDialog, so the dialog opens at the top and
        // the owner already treats it as shown.
        Audio63296.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio63296.clearInfoTask(audio);
        audio.showDialog(2);
    }
}
