/*
 * Fills and shows the track-info dialog for an Audio63354 stream item when metadata comes in. The
 * title gets the current song appended when one is known, and a Shoutcast block summarises the
 * status and listener figures. Dialog 3 is removed first and the fields are reset before any of
 * them is set.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamMetadataListener2 implements MetadataListener {
	final Audio63354 activity;
	final AudioItem item;

	StreamMetadataListener2(Audio63354 audio63354, AudioItem audioitem) {
		activity = audio63354;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		activity.removeDialog(3);
		Audio63354.resetTrackInfoFields(activity);
		// Null or the empty metadata instance, matched by identity, leaves only the item title and
		// no Shoutcast text.
		if (streammetadata == null
				|| streammetadata == StreamMetadata.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String s = System.getProperty("line.separator");
			// A non-empty song title follows the item title after a blank line, made of two
			// platform line separators.
			if (streammetadata.getSongTitle().length() > 0) {
				activity.trackInfoTitle = (new StringBuilder())
						.append(item.getTitle()).append(s).append(s)
						.append(streammetadata.getSongTitle()).toString();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// The first line reads offline when the status is 0 and online for any other value.
			StringBuilder stringbuilder = (new StringBuilder())
					.append((streammetadata.getStatus() == 0) ? (activity
							.getString(R.string.metadata_status_offline))
							: (activity.getString(R.string.metadata_status_online)))
					.append(s);
			// One format resource takes both the current and the unique listener counts.
			String listeners = activity.getString(
					R.string.metadata_current_listeners,
					new Object[] {
							new Integer(streammetadata.getCurrentListeners()),
							new Integer(streammetadata.getUniqueListeners()) });
			// The lines run in order: status, listeners, peak, maximum, bitrate. There is no
			// separator after the last one.
			activity.trackInfoShoutcast = stringbuilder
					.append(listeners)
					.append(s)
					.append(activity
							.getString(
									R.string.metadata_peak_listeners,
									new Object[] { new Integer(streammetadata
											.getPeakListeners()) })).append(s)
					.append(activity.getString(R.string.metadata_max_listeners,
							new Object[] { new Integer(streammetadata
									.getMaxListeners()) })).append(s)
					.append(activity.getString(R.string.metadata_bitrate,
							new Object[] { new Integer(streammetadata
									.getBitrate()) })).toString();
		}
		// These tag fields have no stream source, so they are cleared.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		// Views are populated and the dialog is prepared before dialog 2 is requested.
		Audio63354.populateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio63354.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
