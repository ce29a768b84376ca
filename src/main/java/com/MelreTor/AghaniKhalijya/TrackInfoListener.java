/*
 * Fills the track-info dialog from a tag lookup for one item and then shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoListener implements TrackInfoCallback5 {
	final Audio63350 activity;
	final AudioItem item;

	TrackInfoListener(Audio63350 audio63350, AudioItem audioitem) {
		activity = audio63350;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio63350.clearTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		// A null lookup result leaves artist, album and year blank. Otherwise those values are
		// copied exactly as returned.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.getArtist();
			activity.trackInfoAlbum = trackinfo.getAlbum();
			activity.trackInfoYear = trackinfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// The views are filled before the flag is set, the views are shown and the dialog opens.
		Audio63350.populateTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio63350.showTrackInfoViews(activity);
		activity.showDialog(2);
	}
}
