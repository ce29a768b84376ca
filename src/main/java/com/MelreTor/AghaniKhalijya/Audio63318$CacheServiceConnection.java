/*
 * On connect the activity stores the service, sets playerReady and asks the service to play a
 * fixed data file. On disconnect both are cleared, so code reading cacheService must treat null as
 * not connected.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63318 to the cache service; playerReady follows the connection.
 */
final class Audio63318$CacheServiceConnection implements ServiceConnection {
    final Audio63318 activity;

    Audio63318$CacheServiceConnection(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.playerReady = true;
        activity.cacheService.play("Audio63318_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        activity.playerReady = false;
        activity.cacheService = null;
    }
}
