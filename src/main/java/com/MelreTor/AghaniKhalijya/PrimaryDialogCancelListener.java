/*
 * Clears the owner's showingTrackInfo flag when the info dialog is cancelled, so the owner no
 * longer treats that dialog as shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class PrimaryDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio63293 audio;

    PrimaryDialogCancelListener(Audio63293 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
