package com.MelreTor.AghaniKhalijya;

/**
 * Used when no track info can be fetched: dialog 2 shows only the title and source, and the other
 * fields are set empty.
 */
final class PrimaryInfoFallback implements Runnable {
    final Audio63293 audio;
    final AudioItem track;

    PrimaryInfoFallback(Audio63293 audio5, AudioItem track) {
        this.audio = audio5;
        this.track = track;
    }

    @Override
    public final void run() {
        Audio63293 audio5 = this.audio;
        // Dialog 3 is removed before dialog 2 is shown.
        audio5.removeDialog(3);
        Audio63293.clearInfoItem(audio5);
        Audio63293.clearInfoTask(audio5);
        audio5.infoTitle = this.track.getTitle();
        audio5.infoArtist = "";
        audio5.infoAlbum = "";
        audio5.infoYear = "";
        audio5.infoShoutcast = "";
        audio5.infoDescription = this.track.getDescription();
        Audio63293.resetTrackInfoScroll(audio5);
        audio5.showingTrackInfo = true;
        audio5.showDialog(2);
    }
}
