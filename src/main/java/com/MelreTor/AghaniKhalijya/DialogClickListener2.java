/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it listens to is
 * clicked.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
	DialogClickListener2(Audio63364 a) { audio = a; }	
	@Override
	public void onClick(DialogInterface dialog, int which) { audio.showingTrackInfo = false; }
	final Audio63364 audio;
}
