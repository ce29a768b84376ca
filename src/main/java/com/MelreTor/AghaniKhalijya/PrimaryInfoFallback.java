/*
 * Shows the info dialog with only the track's own title and description, and blanks artist, album,
 * year and the stream summary. It first drops the loading dialog and clears the pending fetch
 * state, in the same way the info callbacks do.
 */
package com.MelreTor.AghaniKhalijya;

final class PrimaryInfoFallback implements Runnable {
    final Audio63293 audio;
    final AudioItem track;

    PrimaryInfoFallback(Audio63293 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio63293.clearInfoItem(audio);
        Audio63293.clearInfoTask(audio);
        audio.infoTitle = this.track.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = this.track.getDescription();
        Audio63293.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
