/*
 * Receives stream metadata for an item, closes dialog 3, fills the activity's track-info fields
 * through Audio63367's static helpers, and opens dialog 2. With metadata, the title gains the
 * current song and the stream text lists status, listeners, peak, maximum and bitrate, one per
 * line. With no metadata, the title is the item title alone and the stream text is empty.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamInfoUpdater63367 implements MetadataListener {
	StreamInfoUpdater63367(Audio63367 a, AudioItem i) { audio = a; item = i; }
	
	@Override
	public void onMetadata(StreamMetadata metadata) {
		audio.removeDialog(3);
		Audio63367.clearTrackBeingFetched(audio);
		
		// The reference comparison treats only the instance returned by StreamMetadata.empty() as
		// no data, just like null.
		if (metadata != null && metadata != StreamMetadata.empty()) {
    		String breaker = System.getProperty("line.separator");

    		// For example, item "Radio X" with song "Tune" gives "Radio X", a blank line, then
    		// "Tune".
    		if (metadata.getSongTitle().length() > 0) {
    			audio.trackInfoTitle = item.getTitle() 
    								 + breaker
    								 + breaker
    								 + metadata.getSongTitle();
    		} else {
    			audio.trackInfoTitle = item.getTitle();
    		}
    					
    		// Any non-zero status reads as online and zero as offline.
    		String status = metadata.getStatus() != 0 ? 
    						audio.getString(R.string.metadata_status_online) 
    						: audio.getString(R.string.metadata_status_offline);
    					
    		audio.trackInfoShoutcast = status
    				              	 + breaker
    				              	 + audio.getString(R.string.metadata_current_listeners, 
    				              	 				   metadata.getCurrentListeners(), 
    				              	 				   metadata.getUniqueListeners())
    				              	 + breaker
    				              	 + audio.getString(R.string.metadata_peak_listeners, 
    				              	 				   metadata.getPeakListeners())
    				              	 + breaker
									 + audio.getString(R.string.metadata_max_listeners, 
										 metadata.getMaxListeners())
									 + breaker
									 + audio.getString(R.string.metadata_bitrate, 
									 metadata.getBitrate());
    				              	 								   
    	} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

		// These fields are blanked so values from an earlier lookup are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		
		Audio63367.clearTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;		                    
    	Audio63367.clearFetchTask(audio);
		audio.showDialog(2);
	}
	
	final Audio63367 audio;
	final AudioItem item;
}
