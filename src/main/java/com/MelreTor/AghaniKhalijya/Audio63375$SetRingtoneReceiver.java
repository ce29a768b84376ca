/*
 * Receives the set-ringtone service's result broadcasts for Audio63375. onReceive tells the
 * RINGTONE_SET and ERROR actions apart and changes no state for either one.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63375$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63375 activity;
    
    public Audio63375$SetRingtoneReceiver(Audio63375 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
