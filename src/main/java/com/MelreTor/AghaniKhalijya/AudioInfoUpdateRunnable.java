/*
 * Opens dialog 2 for an item without any lookup: artist, album, year and shoutcast text are
 * blanked, and only the title and description come from the item. Unlike AudioInfoCallback, it
 * resets the dialog before filling the fields.
 */
package com.MelreTor.AghaniKhalijya;

final class AudioInfoUpdateRunnable implements Runnable {
	final Audio63374 activity;
	final AudioItem item;
	
	AudioInfoUpdateRunnable(Audio63374 audio63374, AudioItem audioitem) {
		activity = audio63374;
		item = audioitem;
	}

	public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.populateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
