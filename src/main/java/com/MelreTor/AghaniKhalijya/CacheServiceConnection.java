/*
 * Binds the Audio63293 screen to AudioCacheService. On connection it stores the service, marks it
 * bound and asks it to play a fixed cache file name. On disconnection it clears the bound flag and
 * the screen's cache service through clearCacheService.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
        implements ServiceConnection {
    final Audio63293 activity;

    CacheServiceConnection(Audio63293 audio) {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.play("Audio63293_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        Audio63293.clearCacheService(activity);
        activity.getPlaylistMode();
    }
}
