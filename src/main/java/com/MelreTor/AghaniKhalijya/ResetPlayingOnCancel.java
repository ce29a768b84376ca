/*
 * On dialog cancel, sets showingTrackInfo to false on the Audio63375 activity, marking the track
 * info as no longer shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ResetPlayingOnCancel implements DialogInterface.OnCancelListener {
    final Audio63375 activity;

    ResetPlayingOnCancel(Audio63375 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
