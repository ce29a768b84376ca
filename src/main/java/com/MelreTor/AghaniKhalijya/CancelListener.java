/*
 * Lets cancelling the info dialog reset Audio63343's showingTrackInfo, the flag that ItemCallback
 * sets before showing dialog 2.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo of Audio63343 when the info dialog is cancelled.
 */
final class CancelListener implements DialogInterface.OnCancelListener {

    private final Audio63343 activity;

    CancelListener(Audio63343 a) {
        activity = a;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
