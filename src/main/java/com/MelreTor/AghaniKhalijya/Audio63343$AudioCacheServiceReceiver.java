package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ignores every broadcast it gets.
 */
public class Audio63343$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63343 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Nothing to do.
	}
}
