package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver for the set-ringtone service.
 *
 */
public class Audio63350$SetRingtoneReceiver extends BroadcastReceiver 
{
  // The parent activity for this receiver.
  final Audio63350 activity;

  /**
   * Constructs a new object that is controlled by the parameter controller.
   *
   * @param audioController the controller.
   */
  public Audio63350$SetRingtoneReceiver(Audio63350 audioController)
  {
    // The activity registers this receiver in onStart and unregisters it in onStop.
    activity = audioController;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only the action is read; neither the success broadcast nor the error broadcast changes the
    // activity.
    String intentAction = intent.getAction();
   
    if (!"com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(intentAction))
    {
      "com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(intentAction);
    }
  }
}
