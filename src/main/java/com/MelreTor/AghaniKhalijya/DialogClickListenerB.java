/*
 * Any button click in the dialog sets Audio63369's showingTrackInfo to false; the which argument
 * is ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogClickListenerB implements DialogInterface.OnClickListener {

    final Audio63369 activity;

    DialogClickListenerB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
