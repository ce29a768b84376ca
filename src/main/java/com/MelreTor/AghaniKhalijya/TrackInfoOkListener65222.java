/*
 * Click handler for Audio65222's info dialog. Whichever button is pressed, the "which" argument is
 * ignored and only showingTrackInfo is cleared.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Any button closes the info dialog state by clearing showingTrackInfo.
 */
final class TrackInfoOkListener65222 implements DialogInterface.OnClickListener {

    final Audio65222 activity;

    TrackInfoOkListener65222(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
