package com.MelreTor.AghaniKhalijya;

final class TrackLoadTask implements Runnable {
	// instance fields
	final Audio63354 activity;
	final AudioItem item;

	// constructors
	TrackLoadTask(Audio63354 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		// Shows the info dialog with only title and description; the tag fields stay blank, unlike
		// the callback path that fills them.
		activity.removeDialog(3);
		Audio63354.resetTrackInfoFields(activity);
		Audio63354.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio63354.populateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
