/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag and nothing else; the dialog
 * itself is not removed here.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ResetAltPlayingOnCancel implements DialogInterface.OnCancelListener {
    final Audio65215 activity;

    ResetAltPlayingOnCancel(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
