/*
 * When its dialog is cancelled, interrupts a running infoTask, hides the loading state, clears
 * track info and removes dialog 3; with no infoTask it does nothing.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
	final Audio63325 activity;

	CancelTaskDialogListener(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			activity.dismissTrackInfoLoading();
			activity.resetTrackInfo();
			activity.removeDialog(3);
		}
	}
}
