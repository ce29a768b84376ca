/*
 * Receives looked-up track info for an item and sets the activity's title, artist, album, year and
 * description from it, with empty stream text. It then removes dialog 3 and the progress
 * indicators and opens dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoUpdater implements TrackInfoCallback5 {
	TrackInfoUpdater(Audio63364 a, AudioItem i) { audio = a; item = i; }
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissProgressDialog();
				
       	audio.trackInfoTitle = item.getTitle();

    	// A null result blanks artist, album and year so values from an earlier lookup are not
    	// shown.
    	if (trackInfo != null) {
    		audio.trackInfoArtist = trackInfo.getArtist();
    		audio.trackInfoAlbum = trackInfo.getAlbum();
    		audio.trackInfoYear = trackInfo.getYear();
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    										
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.getDescription();
    	// Formatting runs only after every field has been set, and before the dialog opens.
    	audio.formatTrackInfo();
    	audio.showingTrackInfo = true;		                    
    	audio.dismissPendingTaskProgressBar();
    	audio.showDialog(2);
	}
	
	final Audio63364 audio;
	final AudioItem item;
}
