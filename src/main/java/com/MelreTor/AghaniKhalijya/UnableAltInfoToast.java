/*
 * Handles a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class UnableAltInfoToast implements Runnable {
    final Audio65215 activity;

    UnableAltInfoToast(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
