/*
 * Cancelling a dialog of Audio63367 sets showingTrackInfo back to false, undoing the true the
 * track info handlers store before showDialog(2).
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio63367 activity;

    DialogCancelListener3(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
