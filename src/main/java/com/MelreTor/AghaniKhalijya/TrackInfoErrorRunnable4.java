/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields or flags are changed.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {

    private final Audio63371 activity;

    TrackInfoErrorRunnable4(Audio63371 a) {
        activity = a;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
