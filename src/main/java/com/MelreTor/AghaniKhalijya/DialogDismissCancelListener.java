/*
 * Resets showingTrackInfo to false when the dialog it listens to is cancelled, for example with
 * the back key.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio63313 activity;

    DialogDismissCancelListener(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }
}
