package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to an Audio65217 activity through its audio field.
 */
public class Audio65217$AudioCacheServiceReceiver 
extends BroadcastReceiver {
	Audio65217 audio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio65217 audio = this.audio;
	}
}
