/*
 * A single run removes dialog 3 from the activity and then shows a long toast with the
 * unable_to_get_track_info string; the runnable keeps no state between runs.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Closes Audio63318's loading dialog and reports that there is no track info to show.
 */
final class Audio63318$ClearStatusRunnable implements Runnable {
    final Audio63318 activity;

    Audio63318$ClearStatusRunnable(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
