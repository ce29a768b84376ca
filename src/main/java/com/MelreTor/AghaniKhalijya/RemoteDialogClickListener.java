/*
 * Clears the Audio63362 activity's showingTrackInfo flag on any click in the dialog it listens to;
 * which button was pressed is ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class RemoteDialogClickListener implements DialogInterface.OnClickListener {

    final Audio63362 activity;

    RemoteDialogClickListener (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onClick (final DialogInterface di, final int which) {
        this.activity.showingTrackInfo = false;
        return;
    }

}
