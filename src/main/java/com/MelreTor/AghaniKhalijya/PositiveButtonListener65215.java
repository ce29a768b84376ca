/*
 * Click handler for Audio65215's info dialog. It ignores which button was pressed and does not
 * dismiss the dialog itself; it only resets the shown-info flag.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Any button closes the info dialog state by clearing showingTrackInfo.
 */
final class PositiveButtonListener65215 implements DialogInterface.OnClickListener {
    final Audio65215 activity;

    PositiveButtonListener65215(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
