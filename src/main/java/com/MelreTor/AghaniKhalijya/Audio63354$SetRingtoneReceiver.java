/*
 * Receives the outcome broadcasts of SetRingtoneService, which setAsRingtone starts. onStart
 * registers the receiver and onStop unregisters it; both outcomes are matched and then dropped.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63354$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63354 activity;

    public Audio63354$SetRingtoneReceiver(Audio63354 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Neither result needs any handling here.
        if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}
