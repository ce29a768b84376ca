/*
 * A click on any button of the dialog sets Audio63367's showingTrackInfo to false, whichever
 * button was pressed.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener {

    final Audio63367 activity;

    DialogClickListener3(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
