/*
 * Clears the Audio63362 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled, so track info no longer counts as shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class RemoteDialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio63362 activity;

    RemoteDialogCancelListener (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onCancel (final DialogInterface di) {
        this.activity.showingTrackInfo = false;
        return;
    }

}
