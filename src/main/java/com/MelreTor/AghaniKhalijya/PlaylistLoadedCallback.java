/*
 * Runs when track info arrives for an item. It closes loading dialog 3, fills the activity's
 * track-info fields from the item and the info, and shows dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class PlaylistLoadedCallback implements TrackInfoCallback5 {
	// instance fields
	final Audio63354 activity;
	final AudioItem item;

	// constructors
	PlaylistLoadedCallback(Audio63354 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// implementation of the TrackInfoCallback5 interface
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio63354.resetTrackInfoFields(activity);
		activity.trackInfoTitle = item.getTitle();
		// Null info still opens the dialog, with the artist, album and year left blank.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio63354.populateTrackInfoViews(activity);
		// Set before the dialog is prepared and shown, so the dialog code sees it as open.
		activity.showingTrackInfo = true;
		Audio63354.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
