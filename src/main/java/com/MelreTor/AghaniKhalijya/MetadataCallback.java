package com.MelreTor.AghaniKhalijya;

/**
 * Shows dialog 2 for a stream track. Null or empty metadata gives the track title alone and an
 * empty status text.
 */
final class MetadataCallback implements MetadataListener {
    final Audio63296 audio;
    final AudioItem track;

    MetadataCallback(Audio63296 audio5, AudioItem track) {
        this.audio = audio5;
        this.track = track;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio63296 audio5 = this.audio;
        audio5.removeDialog(3);
        Audio63296.clearInfoItem(audio5);
        if (metadata == null || metadata == StreamMetadata.empty()) {
            audio5.infoTitle = this.track.getTitle();
            audio5.infoShoutcast = "";
        } else {
            // The platform line separator joins all lines. A song title goes after a blank line,
            // for example "Title", an empty line, then "Song".
            String lineEnd = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio5.infoTitle = this.track.getTitle() + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                audio5.infoTitle = this.track.getTitle();
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Any non-zero status counts as online. The listener counts and bitrate are passed as
            // integers into the string resources.
            stringBuilder.append(metadata.getStatus() != 0 ? audio5.getString(R.string.metadata_status_online) : audio5.getString(R.string.metadata_status_offline)).append(lineEnd).append(audio5.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(lineEnd).append(audio5.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(lineEnd).append(audio5.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(lineEnd).append(audio5.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())}));
            audio5.infoShoutcast = stringBuilder.toString();
        }
        // Artist, album and year do not apply to stream metadata and are always emptied.
        audio5.infoArtist = "";
        audio5.infoAlbum = "";
        audio5.infoYear = "";
        audio5.infoDescription = this.track.getDescription();
        Audio63296.resetTrackInfoScroll(audio5);
        audio5.showingTrackInfo = true;
        Audio63296.clearInfoTask(audio5);
        audio5.showDialog(2);
    }
}
