package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; onReceive takes no action.
 */
public class Audio63354$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63354 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63354 activity = this.activity;
    }

}
