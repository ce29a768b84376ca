/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled, for
 * example with the back key.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	DialogCancelListener2(Audio63364 a) { audio = a; }
	@Override
	public void onCancel(DialogInterface dialog) { audio.showingTrackInfo = false; }
	final Audio63364 audio;
}
