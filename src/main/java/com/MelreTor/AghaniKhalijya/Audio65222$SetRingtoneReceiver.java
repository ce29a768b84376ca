package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that is notified by the {@link SetRingtoneService} service each
 * time a ringtone is set or an error occurred setting a ringtone.
 */
public class Audio65222$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio65222 activity;
	
	public Audio65222$SetRingtoneReceiver(Audio65222 ac)
	{
		super();
		activity = ac;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Both the success and error actions are matched, and neither changes the activity or
		// shows a message.
		if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
