/*
 * When the dialog is cancelled while a track-info task exists, this cancels the task with
 * interruption, resets the dialog state, clears the task and removes dialog 3. With no task,
 * cancelling does nothing here.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Audio63374 activity;
	
	CancelTrackInfoListener(Audio63374 audio63374) {
		activity = audio63374;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		if(activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.resetTrackInfoDialog();
			activity.clearTrackInfoTask();
			activity.removeDialog(3);
		}
	}
}
