/*
 * Button listener for an Audio63318 dialog: every press sets showingTrackInfo to false and never
 * reads the which argument, so every button has the same effect.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears Audio63318's showingTrackInfo when the info dialog's button is pressed.
 */
final class Audio63318$TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio63318 activity;

    Audio63318$TrackInfoOkListener(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
