package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
	LoadCancelListener(Audio63364 a) { audio = a; }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Abandon the pending task when the progress dialog is cancelled.
		if (audio.trackInfoTask != null) {
			// cancel(true) may interrupt a running task. With no pending task, nothing is closed.
			audio.trackInfoTask.cancel(true);
			audio.dismissPendingTaskProgressBar();
			audio.dismissProgressDialog();
			audio.removeDialog(3);
		}
	}
	
	final Audio63364 audio;
}
