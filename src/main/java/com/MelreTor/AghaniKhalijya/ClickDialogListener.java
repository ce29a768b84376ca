/*
 * Any button click on its dialog clears Audio63325.showingTrackInfo, the same effect
 * CancelDialogListener has on cancel.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class ClickDialogListener implements DialogInterface.OnClickListener {
	final Audio63325 activity;

	ClickDialogListener(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.showingTrackInfo = false;
	}
}
