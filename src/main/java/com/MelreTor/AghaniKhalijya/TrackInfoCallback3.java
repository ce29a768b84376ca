/*
 * Fills the activity's track-info fields from tags read for one item and shows dialog 2 after
 * removing dialog 3. A null tags object blanks artist, album and year. The stream-metadata text is
 * always empty here, and the title and description come from the item.
 */
package com.MelreTor.AghaniKhalijya;

final class TrackInfoCallback3 implements TrackInfoCallback5 {

    private final Audio63371 player;

    private final AudioItem item;

    TrackInfoCallback3(Audio63371 p, AudioItem i) {
        player = p;
        item = i;
    }

    public final void onTrackInfo(TrackInfo tags) {
        player.removeDialog(3);
        Audio63371.clearInfoItem(player);
        player.trackInfoTitle = item.getTitle();
        // Tag values are stored as returned, without null or empty checks.
        if (tags != null) {
            player.trackInfoArtist = tags.getArtist();
            player.trackInfoAlbum = tags.getAlbum();
            player.trackInfoYear = tags.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackDetail = item.getDescription();
        Audio63371.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        Audio63371.clearInfoTask(player);
        player.showDialog(2);
    }
}
