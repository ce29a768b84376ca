/*
 * Binds the cache service to the activity. On connect it stores the service, sets cacheReady,
 * calls play with a fixed file name and re-reads the playlist mode. On disconnect it drops the
 * flag and the reference.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {

    private final Audio63371 activity;

    CacheServiceConnection8(Audio63371 a) {
        activity = a;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other binder type throws ClassCastException
        // here.
        activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheReady = true;
        activity.cacheService.play("Audio63371_cache.dat");
        activity.getPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before clearCacheService runs.
        activity.cacheReady = false;
        Audio63371.clearCacheService(activity);
        activity.getPlaylistMode();
    }
}
