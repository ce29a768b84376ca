/*
 * Fills and shows the track-info dialog for a stream item once its metadata arrives. The item
 * title, plus the current song if one is known, becomes the title. The Shoutcast block lists the
 * online status, current and unique listeners, peak, maximum and bitrate on separate lines.
 */
package com.MelreTor.AghaniKhalijya;

final class StreamMetadataListener implements MetadataListener {
    final Audio63350 activity;
    final AudioItem item;

    StreamMetadataListener(Audio63350 audio63350, AudioItem audioitem) {
        activity = audio63350;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        activity.removeDialog(3);
        Audio63350.clearTrackInfo(activity);
        // Null metadata, or the shared empty instance compared by reference, gives just the item
        // title and an empty Shoutcast block.
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String s = System.getProperty("line.separator");
            // For example, item title "A" with song "B" gives "A", two line separators, then "B".
            // An empty song title keeps "A" alone.
            if (streammetadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + s + s + streammetadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline; any other value reads as online.
            StringBuilder builder = (new StringBuilder()).append(streammetadata.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : 
            	activity.getString(R.string.metadata_status_online)).append(s);
            // Current and unique listener counts fill a single formatted string resource.
            String listeners = activity.getString(R.string.metadata_current_listeners, 
            		new Object[] {
            			new Integer(streammetadata.getCurrentListeners()), 
            			new Integer(streammetadata.getUniqueListeners())
            });
            // Peak, maximum and bitrate each become one formatted line. Only the bitrate line has
            // no separator after it.
            activity.trackInfoShoutcast = builder.append(listeners).append(s).append(activity.getString(R.string.metadata_peak_listeners, 
            		new Object[] {
            			new Integer(streammetadata.getPeakListeners())
                    })).append(s).append(activity.getString(R.string.metadata_max_listeners, 
                    		new Object[] {
                    			new Integer(streammetadata.getMaxListeners())
                               })).append(s).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                            		   new Integer(streammetadata.getBitrate())
                           })).toString();
        }
        // Artist, album and year are always blank for this path.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // The views are populated, the flag set and the views shown before dialog 2 opens.
        Audio63350.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio63350.showTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
