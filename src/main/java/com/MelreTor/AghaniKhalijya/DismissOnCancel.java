/*
 * When the track-info dialog is cancelled, clears showingTrackInfo so the activity no longer
 * counts it as shown.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DismissOnCancel implements DialogInterface.OnCancelListener {
	// instance fields
	final Audio63354 activity;

	// constructors
	DismissOnCancel(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the DialogInterface.OnCancelListener interface
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
