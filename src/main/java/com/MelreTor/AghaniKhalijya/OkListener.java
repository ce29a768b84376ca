/*
 * ItemLoadCallback sets showingTrackInfo to true. This listener sets it back to false on any
 * button press, whatever value which has.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo of Audio63343 when the info dialog's button is pressed.
 */
final class OkListener implements DialogInterface.OnClickListener {

    private final Audio63343 activity;

    OkListener(Audio63343 a) {
        activity = a;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
