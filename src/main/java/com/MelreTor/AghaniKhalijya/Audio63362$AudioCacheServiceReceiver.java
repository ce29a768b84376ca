package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver whose onReceive takes no action on any intent.
 */
public class Audio63362$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63362 owner;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
	
}
