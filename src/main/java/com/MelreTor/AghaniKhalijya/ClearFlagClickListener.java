/*
 * Any button press on the attached dialog clears showingTrackInfo, whichever button the which
 * argument names.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {

    private final Audio63371 activity;

    ClearFlagClickListener(Audio63371 a) {
        activity = a;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
