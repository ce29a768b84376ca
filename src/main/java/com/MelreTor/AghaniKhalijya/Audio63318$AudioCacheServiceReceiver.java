package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver holding a reference to the owning Audio63318 activity.
 */
public class Audio63318$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63318 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63318 temp = this.activity;
    }
}
