/*
 * Binds Audio63350 to the cache service. On connect it stores the service, sets isStartupHandled,
 * calls play with "Audio63350_cache.dat" and reads the playlist mode. On disconnect it clears the
 * flag, hands the disconnect to the activity, and reads the mode again.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio63350 activity;

    CacheServiceConnection4(Audio63350 audio63350) {
        activity = audio63350;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.isStartupHandled = true;
        activity.audioCacheService.play("Audio63350_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.isStartupHandled = false;
        Audio63350.onCacheDisconnected(activity);
        activity.getPlaylistMode();
    }
}
