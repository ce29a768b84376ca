/*
 * Receives the track info for one track and copies its artist, album and year into the owner's
 * info fields, blanking them when info is null. Title and description always come from the track
 * itself. It then drops the loading dialog, clears the pending fetch state, resets the scroll and
 * shows the info dialog.
 */
package com.MelreTor.AghaniKhalijya;

final class PrimaryInfoCallback implements TrackInfoCallback5 {
    final Audio63293 audio;
    final AudioItem track;

    PrimaryInfoCallback(Audio63293 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio63293.clearInfoItem(audio);
        audio.infoTitle = this.track.getTitle();
        if (info != null) {
            audio.infoArtist = info.getArtist();
            audio.infoAlbum = info.getAlbum();
            audio.infoYear = info.getYear();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Stream summaries apply only to metadata results, so this path always empties that field.
        audio.infoShoutcast = "";
        audio.infoDescription = this.track.getDescription();
        Audio63293.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio63293.clearInfoTask(audio);
        audio.showDialog(2);
    }
}
