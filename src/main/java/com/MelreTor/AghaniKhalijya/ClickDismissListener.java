/*
 * Any button click on the dialog, whatever index i holds, clears the activity's showingTrackInfo
 * flag.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ClickDismissListener implements android.content.DialogInterface.OnClickListener {
    final Audio63350 activity;

    ClickDismissListener(Audio63350 audio63350) {
        activity = audio63350;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.showingTrackInfo = false;
    }
}
