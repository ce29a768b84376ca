/*
 * Listens for the ringtone service's success and error broadcasts and does nothing with either;
 * the activity only registers it in onStart and unregisters it in onStop.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63364$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio63364 activity;
  
  public Audio63364$SetRingtoneReceiver(Audio63364 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      // No action needed.
    }
    else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action))
    {
      // No action needed.
    }
  }
}
