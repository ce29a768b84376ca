package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver for the audio file cache service.
 *
 */
public class Audio63350$AudioCacheServiceReceiver extends BroadcastReceiver
{
  // The parent activity for this receiver.
  Audio63350 activity;

  /**
   * Every broadcast is ignored, so receiving one changes nothing in the activity.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Cache broadcasts need no handling here.
  }
}
