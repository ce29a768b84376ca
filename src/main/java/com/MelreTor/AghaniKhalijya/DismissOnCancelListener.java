package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, so the screen stops treating track info as
 * shown.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio63374 activity;
	
	DismissOnCancelListener(Audio63374 audio63374) {
		activity = audio63374;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		activity.showingTrackInfo = false;
	}
}
