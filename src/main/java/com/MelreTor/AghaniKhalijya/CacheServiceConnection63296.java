/*
 * Tracks Audio63296's binding to the cache service. Connect stores the service, sets
 * cacheServiceBound and hands play this screen's data file name. Disconnect clears the flag and
 * calls clearCacheService. Both callbacks end with getPlaylistMode, and its result is not used.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection63296 implements ServiceConnection {

    final Audio63296 audio;

    CacheServiceConnection63296(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Sets serviceReady and passes the data file name "Audio63296_cache.dat" to play.
        AudioCacheService audiocacheservice = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // The service is stored before the flag is set, so code that sees cacheServiceBound true
        // also finds cacheService set.
        audio.cacheService = audiocacheservice;
        audio.cacheServiceBound = true;
        audio.cacheService.play("Audio63296_cache.dat");
        audio.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect both the ready flag and the cache state held here are cleared.
        audio.cacheServiceBound = false;
        Audio63296.clearCacheService(audio);
        audio.getPlaylistMode();
    }
}
