/*
 * Receives track info for one AudioItem, fills the Audio63374 track-info fields and swaps dialog 3
 * for dialog 2. Title and description always come from the item. Artist, album and year come from
 * the result, or become empty strings when the result is null.
 */
package com.MelreTor.AghaniKhalijya;

final class AudioInfoCallback implements TrackInfoCallback5 {
	final Audio63374 activity;
	final AudioItem item;
	
	AudioInfoCallback(Audio63374 audio63374, AudioItem audioitem) {
		activity = audio63374;
		item = audioitem;
	}

	public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 and clears the task before the fields are filled, so another request
        // can start.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.getTitle();
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.populateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
