/*
 * Main-thread Runnable bound to one Audio63339 screen. Each run removes that screen's dialog 3 and
 * then shows the failure toast.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Closes Audio63339's loading dialog and reports that there is no track info to show.
 */
final class NullItemRunnable implements Runnable {
	final Audio63339 activity;

	NullItemRunnable(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
