/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
	final Audio63350 activity;

	TrackInfoErrorRunnable3(Audio63350 audio63350) {
		activity = audio63350;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
