package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference; onReceive reads it and takes no action.
 */
public class Audio63369$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63369 activity;
    
    @Override
	public void onReceive(Context context, Intent intent)
	{
		Audio63369 activity = this.activity;
	}
}
