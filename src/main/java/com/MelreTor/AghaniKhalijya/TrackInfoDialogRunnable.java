package com.MelreTor.AghaniKhalijya;

final class TrackInfoDialogRunnable implements Runnable {
    final Audio63313 activity;
    final AudioItem item;

    TrackInfoDialogRunnable(Audio63313 audio63313, AudioItem audioItem) {
        activity = audio63313;
        item = audioItem;
    }

    /**
     * Shows the info dialog with only title and description. All looked-up fields are cleared so nothing
     * from a previous track remains.
     */
    public final void run() {
        activity.removeDialog(3);
        Audio63313.clearInfoItem(activity);
        Audio63313.clearInfoTask(activity);
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio63313.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
