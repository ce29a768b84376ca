/*
 * When the dialog is cancelled, clears the activity's showingTrackInfo flag so the track info no
 * longer counts as displayed.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelDismissListener implements android.content.DialogInterface.OnCancelListener {
    final Audio63350 activity;

    CancelDismissListener(Audio63350 audio63350) {
        activity = audio63350;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }
}
