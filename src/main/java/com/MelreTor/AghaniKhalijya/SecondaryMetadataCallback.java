/*
 * Fills the track-info fields from stream metadata, falling back to the item's title alone, then
 * shows dialog 2 in place of loading dialog 3.
 */
package com.MelreTor.AghaniKhalijya;

final class SecondaryMetadataCallback implements MetadataListener {
	// instance fields
	final Audio63359 activity;
	final AudioItem item;

	// constructors
	SecondaryMetadataCallback(Audio63359 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// implementation of the MetadataListener interface
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.removeDialog(3);
		activity.clearTrackTask();
		// Compared by reference against the empty instance; both null and empty fall through to
		// the title-only branch.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Radio" and song "X" give "Radio", a blank line, then "X".
			if (metadata.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Builds one line each for online status, current/unique listeners, peak listeners,
			// max listeners and bitrate. Any non-zero status counts as online.
			activity.trackInfoShoutcast = (metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + lineSeparator + activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator + activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator + activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		// The saved scroll offset is cleared so an earlier dialog's position is not reused.
		activity.clearTrackInfoScrollPosition();
		activity.showDialog(2);
	}
}
