package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache service broadcasts are accepted here, but onReceive changes nothing.
 */
public class Audio63339$AudioCacheServiceReceiver extends BroadcastReceiver {
	// -- Member variables
	Audio63339 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
