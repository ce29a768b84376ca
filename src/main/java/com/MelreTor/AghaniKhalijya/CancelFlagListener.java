/*
 * Cancelling the dialog this listener is attached to clears showingTrackInfo, marking track info
 * as no longer shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {

    private final Audio63371 activity;

    CancelFlagListener(Audio63371 a) {
        activity = a;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
