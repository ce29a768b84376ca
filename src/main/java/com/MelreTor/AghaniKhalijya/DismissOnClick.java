/*
 * A click on the track-info dialog button clears showingTrackInfo, just as cancelling the dialog
 * does.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DismissOnClick implements DialogInterface.OnClickListener {
	// instance fields
	final Audio63354 activity;

	// constructors
	DismissOnClick(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the DialogInterface.OnClickListener interface
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
