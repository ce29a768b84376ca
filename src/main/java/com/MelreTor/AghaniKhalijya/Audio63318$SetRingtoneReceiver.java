/*
 * Receives the ringtone service's result broadcasts and tells a success action from an error
 * action by comparing their strings; neither outcome changes the activity or shows anything.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63318$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63318 activity;

    public Audio63318$SetRingtoneReceiver(Audio63318 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean success = "com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action);
        if (!success) {
            boolean error = "com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action);
        }

    }
}
