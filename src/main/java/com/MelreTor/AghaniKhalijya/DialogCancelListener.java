/*
 * Clears the Audio63359 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled, so track info no longer counts as shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio63359 activity;
   
    DialogCancelListener (final Audio63359 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onCancel (final DialogInterface di) {
        this.activity.showingTrackInfo = false;
        return;
    }

}
