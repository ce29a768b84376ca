/*
 * Tracks the cache service binding. On connect it stores the service, marks it ready and calls
 * play with a fixed data file name. On disconnect it clears the ready flag and resets the cache
 * state. Both paths then call getPlaylistMode.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {
	// instance fields
	final Audio63359 activity;

	// constructors
	SecondaryCacheServiceConnection(Audio63359 activity) {
		this.activity = activity;
	}

	// implementation of the ServiceConnection interface
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) (((ServiceBinder) service).getService());
		activity.serviceReady = true;
		// The file name is fixed, so every bind of this activity uses the same data file.
		activity.audioCacheService.play("Audio63359_cache.dat");
		activity.getPlaylistMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Marks the service as gone and forgets it.
		activity.serviceReady = false;
		Audio63359.resetCacheState(activity);
		activity.getPlaylistMode();
	}
}
