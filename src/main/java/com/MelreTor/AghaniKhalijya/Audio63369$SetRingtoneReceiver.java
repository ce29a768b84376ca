/*
 * Listens for the ringtone service's success and error broadcasts while the screen is started;
 * both branches are empty, so neither broadcast has any visible effect yet.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63369$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63369 activity;
    
    public Audio63369$SetRingtoneReceiver(Audio63369 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
        }
    }    
}
