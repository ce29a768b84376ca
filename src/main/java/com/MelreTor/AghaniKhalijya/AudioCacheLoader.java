/*
 * Loads the saved audio cache on a background IntentService thread and reports the result by
 * broadcast. The file holds the serialized HashMap of entries that AudioCacheSaver writes. A new
 * map is built around those entries and parcelled into the LOADED broadcast.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap stored in the app's private file named by FILENAME, on its worker
 * thread, and answers with LOADED carrying the map as AUDIO_CACHE, or ERROR; both carry the file
 * name. A file not written yet loads as an empty map, so the service can save to it later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        // A missing file is not an error: the fresh empty map is sent as LOADED.
        if (getFileStreamPath(fileName).exists()) {
            try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
                // Entries are copied into a new map's items, so the result has no listener. The
                // cast is unchecked because readObject returns Object.
                cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // Null marks failure. It selects ERROR below and leaves AUDIO_CACHE out of the
                // broadcast.
                cache = null;
            }
        }
        Intent broadcast = new Intent(cache != null
                ? "com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.LOADED"
                : "com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.ERROR");
        // The broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", fileName);
        if (cache != null) broadcast.putExtra("com.MelreTor.AghaniKhalijya.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
