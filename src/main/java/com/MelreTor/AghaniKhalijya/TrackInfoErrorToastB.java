/*
 * Removes dialog 3 in Audio63369 and shows the unable_to_get_track_info toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorToastB implements Runnable {

    final Audio63369 activity;

    TrackInfoErrorToastB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
