/*
 * Receives the ringtone service's set and error broadcasts and takes no action on either, so the
 * only feedback comes from the toasts setAsRingtone shows before it starts that service.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63362$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63362 owner;
	
	public Audio63362$SetRingtoneReceiver(Audio63362 owner) {
		
		super();
		this.owner=owner;
		
	}

	@Override
	public void onReceive(
			Context context, 
			Intent intent) {

		String action = intent.getAction();

		if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {

			// Do nothing

		} else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {

			// Do nothing

		}

	}

}
