/*
 * Binds the activity to its cache service. On connect it stores the service from the binder, sets
 * the active flag and asks the service to play the named cache file. On disconnect it clears the
 * flag and notifies the activity.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {
    final Audio65215 activity;

    CacheServiceConnection10(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.active = true;
        activity.cacheService.play("Audio65215_cache.dat");
        activity.getShuffleMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // cacheService is not cleared here; only the flag and onCacheServiceDisconnected mark
        // the loss.
        activity.active = false;
        Audio65215.onCacheServiceDisconnected(activity);
        activity.getShuffleMode();
    }
}
