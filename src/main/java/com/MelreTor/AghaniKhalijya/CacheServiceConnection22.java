/*
 * Binds Audio63354 to the cache service. On connect it stores the service, sets cacheFlag, calls
 * play with the activity's own cache file name and reads the shuffle mode. On disconnect it clears
 * cacheFlag, lets the activity react, and reads the mode again.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
    final Audio63354 activity;

    CacheServiceConnection22(Audio63354 audio63354) {
        activity = audio63354;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheFlag = true;
        activity.audioCacheService.play("Audio63354_cache.dat");
        activity.getShuffleMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheFlag = false;
        Audio63354.onCacheDisconnected(activity);
        activity.getShuffleMode();
    }
}
