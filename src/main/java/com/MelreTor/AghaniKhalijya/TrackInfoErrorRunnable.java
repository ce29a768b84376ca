/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast; no track fields
 * change.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio63313 activity;

    TrackInfoErrorRunnable(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
