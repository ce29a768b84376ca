package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio63296 audio;

    CacheServiceConnection(Audio63296 audio1)
    {
        super();
        audio = audio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Sets serviceReady and passes the data file name "Audio63296_cache.dat" to play.
        AudioCacheService audiocacheservice = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.cacheService = audiocacheservice;
        audio.serviceReady = true;
        audio.cacheService.play("Audio63296_cache.dat");
        Audio63296.currentPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect both the ready flag and the cache state held here are cleared.
        audio.serviceReady = false;
        Audio63296.clearCacheState(audio);
        Audio63296.currentPlaylistMode();
    }
}
