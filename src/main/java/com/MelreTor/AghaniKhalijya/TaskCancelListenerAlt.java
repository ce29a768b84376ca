/*
 * Cancel handler for Audio63339's track-info progress dialog. It cancels pendingInfoTask, clears
 * the loading state and the shown track info, then removes dialog 3, in that order.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Stops Audio63339's running info fetch when its progress dialog is cancelled. Without a task
 * nothing happens.
 */
final class TaskCancelListenerAlt implements DialogInterface.OnCancelListener {
	final Audio63339 activity;

	TaskCancelListenerAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		// A cancel with no task leaves every field and dialog untouched.
		if (activity.pendingInfoTask != null) {
			activity.pendingInfoTask.cancel(true);
			activity.dismissTrackInfoLoading();
			activity.resetTrackInfo();
			activity.removeDialog(3);
		}
	}
}
