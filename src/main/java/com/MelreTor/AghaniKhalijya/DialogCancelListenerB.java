/*
 * Cancelling a dialog of Audio63369 resets showingTrackInfo to false, the flag the track info
 * handlers set just before showDialog(2).
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63369 activity;

    DialogCancelListenerB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
