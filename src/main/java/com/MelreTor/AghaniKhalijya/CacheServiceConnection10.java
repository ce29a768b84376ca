package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks binding of the cache service for Audio65215.
 */
final class CacheServiceConnection10 implements ServiceConnection {
    final Audio65215 activity;

    CacheServiceConnection10(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // Hands the service the file name Audio65215_cache.dat as soon as it is bound, before any
        // other use.
        activity.audioCacheService.play("Audio65215_cache.dat");
        Audio65215.getPlaylistMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioCacheService is not cleared here; only the flag and onCacheServiceDisconnected mark
        // the loss.
        activity.cacheServiceBound = false;
        Audio65215.onCacheServiceDisconnected(activity);
        Audio65215.getPlaylistMode();
    }
}
