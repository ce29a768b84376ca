/*
 * Listens for the ringtone service's set and error broadcasts for the activity it is given;
 * onReceive only compares the action against those two names.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63339$SetRingtoneReceiver extends BroadcastReceiver {
	// -- Member variables
	final Audio63339 activity;
	public Audio63339$SetRingtoneReceiver(Audio63339 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (!"com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action);
		}
	}
}
