/*
 * Any button click clears the activity's showingTrackInfo flag; the which argument is ignored, so
 * every button behaves alike.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ResetPlayingOnClick implements DialogInterface.OnClickListener {
    final Audio63375 activity;

    ResetPlayingOnClick(Audio63375 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
