/*
 * Listens, for the Audio65217 activity passed to its constructor, for the set and error actions of
 * the ringtone service that onStart registers it for; neither action changes the activity.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65217$SetRingtoneReceiver 
extends BroadcastReceiver {
	final Audio65217 audio;
	
	public Audio65217$SetRingtoneReceiver(Audio65217 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
