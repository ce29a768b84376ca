/*
 * Removes dialog 3 and shows a toast that track info could not be loaded; 1 is Toast.LENGTH_LONG.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
	final Audio63325 activity;

	TrackInfoErrorRunnable2(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
