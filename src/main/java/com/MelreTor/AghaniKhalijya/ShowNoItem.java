/*
 * Ends an Audio63343 info lookup without showing info: the progress dialog goes away and a long
 * toast explains why.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Closes dialog 3 of Audio63343 and reports that track info could not be had.
 */
final class ShowNoItem implements Runnable {

    private final Audio63343 activity;

    ShowNoItem(Audio63343 a) {
        activity = a;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
