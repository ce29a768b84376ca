package com.MelreTor.AghaniKhalijya;

/**
 * Shows track info with only title and description, for when no tags or metadata are used.
 */
final class ResetInfoRunnable implements Runnable {

    private final Audio63371 player;

    private final AudioItem item;

    ResetInfoRunnable(Audio63371 p, AudioItem i) {
        player = p;
        item = i;
    }

    public final void run() {
        player.removeDialog(3);
        Audio63371.clearInfoItem(player);
        // Unlike the callbacks, clearInfoTask runs before the fields are set and before
        // showingTrackInfo becomes true.
        Audio63371.clearInfoTask(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackDetail = item.getDescription();
        Audio63371.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
