/*
 * Links an Audio63374 screen to the cache service. On connect it stores the service, sets
 * playerStarted and calls play with this screen's cache file name. On disconnect it clears
 * playerStarted and the screen's cache-service reference.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
	final Audio63374 activity;
	
    CacheServiceConnection9(Audio63374 audio63374) {
    	activity = audio63374;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.playerStarted = true;
        AudioCacheService audiocacheservice = activity.audioCacheService;
        audiocacheservice.play("Audio63374_cache.dat");
        activity.getPlaylistMode();
    }

	public final void onServiceDisconnected(ComponentName componentname) {
        activity.playerStarted = false;
        activity.clearCacheService();
        activity.getPlaylistMode();
    }
}
