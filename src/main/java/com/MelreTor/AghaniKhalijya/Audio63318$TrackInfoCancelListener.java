/*
 * Cancel listener for an Audio63318 dialog: any cancel, whatever caused it, sets showingTrackInfo
 * to false and leaves the dialog itself to the framework.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears Audio63318's showingTrackInfo when the info dialog is cancelled.
 */
final class Audio63318$TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio63318 activity;

    Audio63318$TrackInfoCancelListener(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
