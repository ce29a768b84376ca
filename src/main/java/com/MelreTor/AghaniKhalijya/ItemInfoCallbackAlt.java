/*
 * Receives metadata for one AudioItem on the Audio63339 screen and turns it into the info dialog:
 * it removes dialog 3, fills the trackInfo fields from the item and the metadata, marks the info
 * as showing and opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class ItemInfoCallbackAlt implements TrackInfoCallback5 {
	final Audio63339 activity;
	final AudioItem item;

	ItemInfoCallbackAlt(Audio63339 audio63339, AudioItem audioitem) {
		activity = audio63339;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackmetadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.getTitle();
		// Null metadata leaves artist, album and year as empty strings, never null. Title and
		// description always come from the item.
		if (trackmetadata != null) {
			activity.trackInfoArtist = trackmetadata.getArtist();
			activity.trackInfoAlbum = trackmetadata.getAlbum();
			activity.trackInfoYear = trackmetadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This callback never fills the shoutcast text; only stream metadata does.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
