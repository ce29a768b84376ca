package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts; onReceive only reads the activity field and changes nothing.
 */
public class Audio63375$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63375 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63375 activity = this.activity;
    }
}
