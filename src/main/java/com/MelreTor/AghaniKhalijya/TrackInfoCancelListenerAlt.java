/*
 * Cancel handler that touches only the flag. The info fields and dialog 2's managed state are left
 * as they were.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Clears Audio63339's showingTrackInfo when the info dialog is cancelled.
 */
final class TrackInfoCancelListenerAlt implements DialogInterface.OnCancelListener {
	final Audio63339 activity;

	TrackInfoCancelListenerAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		activity.showingTrackInfo = false;
	}
}
