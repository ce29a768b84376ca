package com.MelreTor.AghaniKhalijya;

/**
 * Opens the info dialog with only the item's title and description, with all metadata fields blank.
 */
final class ItemInfoResetRunnable implements Runnable {
	final Audio63325 activity;
	final AudioItem item;

	ItemInfoResetRunnable(Audio63325 audio63325, AudioItem audioitem) {
		activity = audio63325;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getDescription();
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
