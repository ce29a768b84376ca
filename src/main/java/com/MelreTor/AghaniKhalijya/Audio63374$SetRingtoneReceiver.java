/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63374$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63374 activity;
    
    public Audio63374$SetRingtoneReceiver(Audio63374 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override public void onReceive(Context context, Intent intent)
    {
        // Only the action string is read; no extra of either broadcast is looked at.
        String action = intent.getAction();
        if(!"com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action);
        }
    }
}
