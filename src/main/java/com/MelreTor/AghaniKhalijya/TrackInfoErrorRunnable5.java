package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
final class TrackInfoErrorRunnable5 implements Runnable {
	final Audio63374 activity;
	
    TrackInfoErrorRunnable5(Audio63374 audio63374) {
    	activity = audio63374;
	}

	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
