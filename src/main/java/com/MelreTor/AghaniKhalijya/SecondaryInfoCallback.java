/*
 * Copies artist, album and year from a fetched track info into the owner's fields, using blanks
 * when the result is null, and takes title and description from the track. It then removes the
 * loading dialog, clears the pending fetch state, resets the scroll and shows the info dialog.
 */
package com.MelreTor.AghaniKhalijya;

final class SecondaryInfoCallback implements TrackInfoCallback5 {

    final Audio63296 audio;
    final AudioItem item;

    SecondaryInfoCallback(Audio63296 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio63296.clearInfoItem(audio);
        audio.infoTitle = item.getTitle();
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.getArtist();
            audio.infoAlbum = trackinfo.getAlbum();
            audio.infoYear = trackinfo.getYear();
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Only metadata results carry a stream summary, so here it is always emptied.
        audio.infoShoutcast = "";
        audio.infoDescription = item.getDescription();
        Audio63296.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio63296.clearInfoTask(audio);
        audio.showDialog(2);
    }
}
