/*
 * On failure for the Audio63375 activity, drops dialog 3 and shows the unable_to_get_track_info
 * text in a long toast.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class UnableInfoToast implements Runnable {
    final Audio63375 activity;

    UnableInfoToast(Audio63375 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
