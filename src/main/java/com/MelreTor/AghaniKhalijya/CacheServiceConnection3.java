/*
 * On connect, stores the cache service in Audio63343, sets connected and passes
 * "Audio63343_cache.dat" to play. On disconnect, clears connected and calls clearInfoTask. Both
 * callbacks end with Audio63343.access$4600().
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63343 to the cache service.
 */
final class CacheServiceConnection3 implements ServiceConnection {

    private final Audio63343 activity;

    CacheServiceConnection3(Audio63343 a) {
        activity = a;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.connected = true;
        // The data file name belongs to this screen alone.
        activity.cacheService.play("Audio63343_cache.dat");
        Audio63343.access$4600();
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.connected = false;
        Audio63343.clearInfoTask(activity);
        Audio63343.access$4600();
    }
}
