/*
 * Closes loading dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	// instance fields
	final Audio63354 activity;

	// constructors
	ShowTrackInfoError(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
