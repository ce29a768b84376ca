/*
 * Ties the Audio63339 screen to its AudioCacheService: connecting stores the service, sets
 * pendingAutoplay and plays that screen's cache file; disconnecting clears both again.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnectionAlt implements ServiceConnection {
	final Audio63339 activity;

	AudioCacheServiceConnectionAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		// The service must be stored first, because the play call below goes through this same
		// field.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		activity.pendingAutoplay = true;
		activity.audioCacheService.play("Audio63339_cache.dat");
		activity.getPlaylistMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		activity.pendingAutoplay = false;
		activity.clearCacheReference();
		activity.getPlaylistMode();
	}
}
