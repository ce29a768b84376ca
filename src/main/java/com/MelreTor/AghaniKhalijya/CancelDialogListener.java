/*
 * Clears Audio63325.showingTrackInfo when the dialog it is attached to is cancelled.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	final Audio63325 activity;

	CancelDialogListener(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		activity.showingTrackInfo = false;
	}
}
