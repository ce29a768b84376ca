/*
 * Tracks the binding of Audio63313 to the cache service. On connect it stores the service, marks
 * it bound and passes the activity's cache data file name to play(). On disconnect it clears the
 * flag and calls clearCacheService.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio63313 activity;

    CacheServiceConnection2(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        activity.cacheBound = true;
        activity.cacheService.play("Audio63313_cache.dat");
        activity.getPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        activity.cacheBound = false;
        Audio63313.clearCacheService(activity);
        activity.getPlaylistMode();
    }
}
