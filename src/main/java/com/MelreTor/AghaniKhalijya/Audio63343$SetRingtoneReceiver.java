/*
 * Receives the ringtone service's success and error broadcasts while the activity is started, and
 * takes no action on either.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63343$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Kept for symmetry with the other receivers; onReceive never reads it.
	 */
	final Audio63343 activity;
	
	public Audio63343$SetRingtoneReceiver(Audio63343 audio)
	{
		super();
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// Nothing to do.
		}
		else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action))
		{
			// Nothing to do.
		}
	}
}
