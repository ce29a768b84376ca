/*
 * Replaces dialog 3 with dialog 2 for Audio63339. It resets the info and dismisses the loading
 * state, fills the title and description from the item, blanks the other fields, then refreshes
 * before showing.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Shows Audio63339's info dialog with only the item's title and description, when the track
 * could not be opened.
 */
final class ItemInfoErrorRunnable implements Runnable {
	final Audio63339 activity;
	final AudioItem item;

	ItemInfoErrorRunnable(Audio63339 audio63339, AudioItem audioitem) {
		activity = audio63339;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// refreshTrackInfo runs after every field is set, so it sees the new values.
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
