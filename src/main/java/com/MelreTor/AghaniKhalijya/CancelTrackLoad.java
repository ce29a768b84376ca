/*
 * Handles cancelling the loading dialog: it interrupts the running track-info task, resets the
 * dialog and the track fields, and removes dialog 3.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTrackLoad implements DialogInterface.OnCancelListener {
	// instance fields
	final Audio63354 activity;

	// constructors
	CancelTrackLoad(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the DialogInterface.OnCancelListener interface
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Does nothing when no track-info task exists.
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			Audio63354.prepareTrackInfoDialog(activity);
			Audio63354.resetTrackInfoFields(activity);
			activity.removeDialog(3);
		}
	}
}
