/*
 * Click handler that ignores the "which" argument, so every button of the info dialog has the same
 * effect on Audio63339.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears Audio63339's showingTrackInfo when the info dialog's button is pressed.
 */
final class TrackInfoOkListenerAlt implements DialogInterface.OnClickListener {
	final Audio63339 activity;

	TrackInfoOkListenerAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.showingTrackInfo = false;
	}
}
