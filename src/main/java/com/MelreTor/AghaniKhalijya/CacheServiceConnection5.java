/*
 * Connects the Audio63362 activity to its AudioCacheService. On connect it stores the service,
 * sets the connected flag and passes "Audio63362_cache.dat" to the service's play method. On
 * disconnect it clears the flag and calls clearCacheService. Both paths then call getPlaylistMode.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {

    final Audio63362 activity;

    CacheServiceConnection5 (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onServiceConnected (final ComponentName name,
      final IBinder service) {
        this.activity.audioCacheService = (AudioCacheService)
          ((ServiceBinder)service).getService();
        this.activity.cacheServiceConnected = true;

        this.activity.audioCacheService.play("Audio63362_cache.dat");

        this.activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected (final ComponentName name) {
        // The flag is cleared and the service forgotten.
        this.activity.cacheServiceConnected = false;
        Audio63362.clearCacheService(this.activity);
        this.activity.getPlaylistMode();
    }

}
