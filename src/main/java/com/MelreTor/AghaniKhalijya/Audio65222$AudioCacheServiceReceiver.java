package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. onReceive ignores every intent.
 */
public class Audio65222$AudioCacheServiceReceiver extends BroadcastReceiver
{
   Audio65222 activity;

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // Cache broadcasts need no handling here.
   }

}
