/*
 * Clears the Audio63359 activity's showingTrackInfo flag on any click in the dialog it listens to;
 * which button was pressed is ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Audio63359 activity;

    DialogClickListener (final Audio63359 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onClick (final DialogInterface di, final int which) {
        this.activity.showingTrackInfo = false;
        return;
    }

}
