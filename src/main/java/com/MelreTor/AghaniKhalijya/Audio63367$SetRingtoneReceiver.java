/*
 * Receives the set-ringtone service's result broadcasts for the activity passed to its
 * constructor, telling a successful set from an error by the intent's action.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63367$SetRingtoneReceiver
extends BroadcastReceiver
{
	final Audio63367 activity;

	public Audio63367$SetRingtoneReceiver(Audio63367 a)
	{
		this.activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	String action = intent.getAction();
	if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action))
	{
	}
	else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action))
	{
	}
	}
}
