/*
 * On dialog cancel, if a download is pending, calls cancel(true) on it, restores and clears the
 * track-info views, then removes dialog 3. With nothing pending, it does nothing.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTaskListener implements android.content.DialogInterface.OnCancelListener {
	final Audio63350 activity;

	CancelTaskListener(Audio63350 audio63350) {
		activity = audio63350;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		if (activity.pendingDownload != null) {
			activity.pendingDownload.cancel(true);
			Audio63350.showTrackInfoViews(activity);
			Audio63350.clearTrackInfo(activity);
			activity.removeDialog(3);
		}
	}
}
