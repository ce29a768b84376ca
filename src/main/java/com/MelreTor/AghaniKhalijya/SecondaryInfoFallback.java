/*
 * Shows the info dialog built only from the track's title and description, with artist, album,
 * year and the stream summary blanked. The loading dialog and the pending fetch state are cleared
 * first, as in the info callbacks.
 */
package com.MelreTor.AghaniKhalijya;

final class SecondaryInfoFallback implements Runnable {

    final Audio63296 audio;
    final AudioItem item;

    SecondaryInfoFallback(Audio63296 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio63296.clearInfoItem(audio);
        Audio63296.clearInfoTask(audio);
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.getDescription();
        Audio63296.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
