package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives nothing: onReceive ignores every intent.
 */
public class Audio63374$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63374 activity;
    
    @Override public void onReceive(Context context, Intent intent)
    {
    }
}
