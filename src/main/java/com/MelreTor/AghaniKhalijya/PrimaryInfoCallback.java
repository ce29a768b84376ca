package com.MelreTor.AghaniKhalijya;

/**
 * Fills the info fields from a track-info result and shows dialog 2. A null result leaves artist,
 * album and year empty rather than showing values from an earlier track.
 */
final class PrimaryInfoCallback implements TrackInfoCallback5 {
    final Audio63293 audio;
    final AudioItem track;

    PrimaryInfoCallback(Audio63293 audio5, AudioItem track) {
        this.audio = audio5;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audio63293 audio5 = this.audio;
        audio5.removeDialog(3);
        // Fields are cleared before they are written, so no value carries over from the last
        // track.
        Audio63293.clearInfoItem(audio5);
        audio5.infoTitle = this.track.getTitle();
        if (info != null) {
            audio5.infoArtist = info.getArtist();
            audio5.infoAlbum = info.getAlbum();
            audio5.infoYear = info.getYear();
        } else {
            audio5.infoArtist = "";
            audio5.infoAlbum = "";
            audio5.infoYear = "";
        }
        audio5.infoShoutcast = "";
        audio5.infoDescription = this.track.getDescription();
        Audio63293.resetTrackInfoScroll(audio5);
        audio5.showingTrackInfo = true;
        Audio63293.clearInfoTask(audio5);
        audio5.showDialog(2);
    }
}
