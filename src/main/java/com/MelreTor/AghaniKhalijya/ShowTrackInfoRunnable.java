/*
 * Runs the same display steps as the metadata listeners, for an item that has no tag or stream
 * data.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Shows dialog 2 with only the item's title and description; every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio63350 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio63350 audio63350, AudioItem audioitem) {
		activity = audio63350;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the old info is cleared before any new value is set.
		activity.removeDialog(3);
		Audio63350.clearTrackInfo(activity);
		Audio63350.showTrackInfoViews(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Views are filled before the flag is set and dialog 2 is shown.
		Audio63350.populateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
