package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; onReceive reads the activity field and changes nothing.
 */
public class Audio63364$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio63364 activity;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Cache broadcasts need no handling here.
    Audio63364 activity = this.activity;
  }
}
