/*
 * Turns stream metadata for one item into track-info text on Audio63375 and opens dialog 2. With
 * usable metadata, the title gains the current song after a blank line. The shoutcast text then
 * lists status, listener counts, peak, maximum and bitrate, one per line. Null or empty metadata
 * leaves the plain title and empty shoutcast text. Artist, album and year are blanked on every
 * path.
 */
package com.MelreTor.AghaniKhalijya;

final class AudioMetadataCallback implements MetadataListener {
	final Audio63375 activity;
	final AudioItem item;
	
	AudioMetadataCallback(Audio63375 audio63375, AudioItem audioitem) {
		activity = audio63375;
		item = audioitem;
	}

	public final void onMetadata(StreamMetadata streammetadata) {
        activity.removeDialog(3);
        Audio63375.resetTrackInfoState(activity);
        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
        // empty.
        if(streammetadata != null && streammetadata != StreamMetadata.empty()) {
            // Lines are joined with the platform line separator, not a fixed newline.
            String s = System.getProperty("line.separator");
            Object aobj[] = new Object[1];
            aobj[0] = Integer.valueOf(streammetadata.getBitrate());
            // For an item titled Radio playing Song, the title becomes Radio, two separators, then
            // Song. An empty song title keeps just Radio.
            if(streammetadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            String s1;
            // Any nonzero status selects the online string; only 0 selects offline.
            if(streammetadata.getStatus() != 0)
                s1 = activity.getString(R.string.metadata_status_online);
            else
                s1 = activity.getString(R.string.metadata_status_offline);
            // Current and unique listeners share one format string; peak, maximum and bitrate each
            // get their own line.
            activity.trackInfoShoutcast = (new StringBuilder()).append(s1).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(activity.getString(R.string.metadata_bitrate, aobj)).toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Audio63375.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio63375.updateTrackInfoView(activity);
        activity.showDialog(2);
    }
}
