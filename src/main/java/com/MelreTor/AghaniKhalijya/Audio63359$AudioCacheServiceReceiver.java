package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache broadcast receiver; onReceive takes no action on any intent.
 */
public class Audio63359$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63359 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
