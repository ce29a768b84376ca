/*
 * Listens for the ringtone setup service's result broadcasts on behalf of Audio63371, which
 * creates this receiver in onStart, registers it for RINGTONE_SET and ERROR, and unregisters it in
 * onStop. It reads only the action and takes no step for either result.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart. Neither action changes the
 * activity.
 */
public class Audio63371$SetRingtoneReceiver extends BroadcastReceiver {

    /** The enclosing activity */
    final Audio63371 activity;

    public Audio63371$SetRingtoneReceiver (Audio63371 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called when a new Intent is being broadcast
     *
     * @param context the context for the broadcast
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // The constant string is on the left of equals, so an intent whose getAction returns null
        // matches neither branch instead of throwing NullPointerException.
        if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do once the ringtone is set
        } else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do on errors
        }
    }
}
