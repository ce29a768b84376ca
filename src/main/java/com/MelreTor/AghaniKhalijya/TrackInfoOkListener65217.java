/*
 * Click handler for Audio65217's info dialog. Whichever button is pressed, the "which" argument is
 * ignored and only showingTrackInfo is cleared.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Any button closes the info dialog state by clearing showingTrackInfo.
 */
final class TrackInfoOkListener65217 implements DialogInterface.OnClickListener {

    final Audio65217 activity;

    TrackInfoOkListener65217(Audio65217 audio) {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
