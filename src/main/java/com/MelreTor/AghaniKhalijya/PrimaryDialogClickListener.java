/*
 * Clears the owner's showingTrackInfo flag when a button of the info dialog is clicked, matching
 * what cancelling the dialog does.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class PrimaryDialogClickListener implements DialogInterface.OnClickListener {
    final Audio63293 audio;

    PrimaryDialogClickListener(Audio63293 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
