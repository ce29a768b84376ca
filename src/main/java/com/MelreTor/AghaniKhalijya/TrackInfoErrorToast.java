/*
 * Closes dialog 3 in Audio63367 and shows a long toast with the unable_to_get_track_info message.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio63367 activity;

    TrackInfoErrorToast(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
