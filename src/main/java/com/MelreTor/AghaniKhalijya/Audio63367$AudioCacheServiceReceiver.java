package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference; onReceive takes no action on any broadcast.
 */
public class Audio63367$AudioCacheServiceReceiver
extends BroadcastReceiver
{
	Audio63367 activity;

	@Override
	public void onReceive(Context context,Intent intent)
	{
	}
}
