/*
 * Clears the owner's showingTrackInfo flag when the info dialog is cancelled, so the owner stops
 * treating it as visible.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class SecondaryDialogCancelListener implements android.content.DialogInterface.OnCancelListener {

    final Audio63296 audio;

    SecondaryDialogCancelListener(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }
}
