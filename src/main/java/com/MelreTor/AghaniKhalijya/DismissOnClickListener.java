package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is clicked, whichever button index arrives.
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {
	final Audio63374 activity;
	
	DismissOnClickListener(Audio63374 audio63374) {
		activity = audio63374;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.showingTrackInfo = false;
	}
}
