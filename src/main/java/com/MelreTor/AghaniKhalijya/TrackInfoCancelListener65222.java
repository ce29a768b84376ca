/*
 * Cancel handler for Audio65222's info dialog. It only clears showingTrackInfo; it neither removes
 * the dialog nor touches the stored info fields.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog resets showingTrackInfo, keeping the flag in line with the screen.
 */
final class TrackInfoCancelListener65222 implements DialogInterface.OnCancelListener {

    final Audio65222 activity;

    TrackInfoCancelListener65222(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
