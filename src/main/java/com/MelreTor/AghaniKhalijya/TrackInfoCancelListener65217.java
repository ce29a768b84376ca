/*
 * Cancel handler for Audio65217's info dialog. It only clears showingTrackInfo; it neither removes
 * the dialog nor touches the stored info fields.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog resets showingTrackInfo, keeping the flag in line with the screen.
 */
final class TrackInfoCancelListener65217 implements DialogInterface.OnCancelListener {

    final Audio65217 activity;

    TrackInfoCancelListener65217(Audio65217 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
