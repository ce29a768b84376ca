/*
 * Applies the results of an asynchronous cache save to the owning AudioCacheService, then starts
 * any load that play queued behind that save. A SAVED, CANCELLED or ERROR broadcast is handled
 * only when its file name equals pendingSaveName: it is rebroadcast, saving is reset and
 * pendingSaveName is emptied. All three outcomes start the queued load, so a failed or cancelled
 * save does not keep the next cache from loading.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audioCacheservice) {
        service = audioCacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName;
        String action = intent.getAction();
        if ("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            // Results for a save other than the current one are dropped, because saveCache
            // overwrites pendingSaveName when a different name is saved.
            if (fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.pendingSaveName = "";
                // File cache saved. Now if there is a queue cache load file, do it.
                if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
                    // For example, play("b.dat") while "a.dat" is live queues "b.dat" and saves
                    // "a.dat". The SAVED result for "a.dat" lands here and starts loading "b.dat".
                    service.loadCache(service.queuedLoadName);
                    service.queuedLoadName = "";
                }
            }
        } else if ("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingSaveName)) {
                // Cancelled loads use the same AudioCache CANCELLED action, so listeners can tell
                // the two apart only by the file name extra.
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.pendingSaveName = "";
                // File cache save canceled. May be we still need to load the cache file.
                if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
                    service.loadCache(service.queuedLoadName);
                    service.queuedLoadName = "";
                }
            }
        } else if ("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastError();
                service.saving = false;
                service.pendingSaveName = "";
                // File cache save failed. Now if there is a queue cache load file, do it.
                if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
                    service.loadCache(service.queuedLoadName);
                    service.queuedLoadName = "";
                }
            }
        }
    }
}
