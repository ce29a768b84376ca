/*
 * Opens track-info dialog 2 for an item using only its title and description. It first removes
 * dialog 3 and the progress indicators, and blanks the artist, album, year and stream fields so
 * nothing from an earlier lookup shows.
 */
package com.MelreTor.AghaniKhalijya;

final class ShowInfoDialogTask implements Runnable {
	ShowInfoDialogTask(Audio63364 a, AudioItem i) { audio = a; item = i; }
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		audio.dismissPendingTaskProgressBar();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Formatting runs only after every field has been set.
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;		                    
    	audio.showDialog(2);
	}
	
	final Audio63364 audio;
	final AudioItem item;
}
