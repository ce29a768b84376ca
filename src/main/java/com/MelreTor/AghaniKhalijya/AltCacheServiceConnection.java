/*
 * Links an Audio63375 screen to the cache service. On connect it stores the service, marks it
 * bound and calls play with this screen's cache file name. On disconnect it clears the bound flag
 * and the screen's cache-service reference.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
	final Audio63375 activity;
	
    AltCacheServiceConnection(Audio63375 audio63375) {
    	activity = audio63375;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        AudioCacheService audiocacheservice = activity.audioCacheService;
        // The file name is fixed for this screen; the Audio63374 connection passes its own name.
        audiocacheservice.play("Audio63375_cache.dat");
        activity.getShuffleMode();
    }

	public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        activity.clearCacheService();
        activity.getShuffleMode();
    }
}
