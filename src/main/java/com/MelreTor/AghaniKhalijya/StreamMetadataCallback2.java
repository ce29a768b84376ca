/*
 * Builds the Audio63339 info dialog for a stream from its StreamMetadata. It removes dialog 3 and
 * resets the fields, then writes a title that may carry the current song plus a five-line server
 * summary. Artist, album and year are always blank, the description comes from the item, and
 * dialog 2 opens last.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamMetadataCallback2 implements MetadataListener {
	final Audio63339 activity;
	final AudioItem item;

	StreamMetadataCallback2(Audio63339 audio63339, AudioItem audioitem) {
		activity = audio63339;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Both null and StreamMetadata.empty() take the else branch, giving only the item title
		// and a blank summary.
		if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
			String s = System.getProperty("line.separator");
			// A non-empty song title goes below the title after one blank line, giving "Title",
			// "", "Song".
			if (streammetadata.getSongTitle().length() > 0)
				activity.trackInfoTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(s).append(s).append(streammetadata.getSongTitle()).toString();
			else
				activity.trackInfoTitle = item.getTitle();
			// Five lines joined by the platform separator: status, current/total listeners, peak,
			// max and bitrate. Any non-zero getStatus counts as online.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(streammetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline)).append(s)
					.append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()),
					Integer.valueOf(streammetadata.getUniqueListeners()))).append(s)
					.append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()))).append(s)
					.append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()))).append(s)
					.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate()))).toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// These stay blank for streams in both branches, since stream metadata has no such fields
		// here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The description is taken from the item whether or not metadata arrived.
		activity.trackInfoDescription = item.getDescription();
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
