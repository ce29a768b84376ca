/*
 * Connects Audio63369 to the cache service. On connect it stores the service, sets serviceActive
 * and calls play with a fixed file name. On disconnect it clears the flag and calls
 * clearCacheService. Both paths end with a getPlaylistMode call.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {

    final Audio63369 activity;

    CacheServiceConnection7(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceActive = true;
        activity.audioCacheService.play("Audio63369_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceActive = false;
        activity.clearCacheService();
        activity.getPlaylistMode();
    }
}
