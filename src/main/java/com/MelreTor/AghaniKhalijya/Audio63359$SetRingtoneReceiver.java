/*
 * Receives the set-ringtone service's success and error broadcasts for the Audio63359 screen; both
 * actions are matched, and neither branch changes the activity or shows anything.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63359$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63359 activity;

	public Audio63359$SetRingtoneReceiver(Audio63359 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			;
		} else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
			;
		}
	}
}
