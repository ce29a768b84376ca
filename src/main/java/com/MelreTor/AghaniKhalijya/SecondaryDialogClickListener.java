/*
 * Clears the owner's showingTrackInfo flag when any button of the info dialog is clicked, so the
 * outcome matches a cancel.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class SecondaryDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final Audio63296 audio;

    SecondaryDialogClickListener(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }
}
