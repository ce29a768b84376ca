/*
 * Removes dialog 3 from the Audio63359 activity and shows a long toast saying the track info could
 * not be obtained; the track-info fields are left untouched.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio63359 activity;

    UnableToGetTrackInfoRunnable (final Audio63359 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
        return;
    }

}
