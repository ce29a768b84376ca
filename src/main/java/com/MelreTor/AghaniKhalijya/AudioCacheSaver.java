/*
 * Saves the audio cache on a background IntentService thread and reports the outcome by broadcast.
 * Only the map's entry HashMap is stored, in the form AudioCacheLoader reads back.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap passed as AUDIO_CACHE to the app's private file named by FILENAME, on
 * its worker thread, and answers with a SAVED or ERROR broadcast that carries the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
        // The map arrives parcelled, so it has no listener here.
        AudioCacheMap cache = intent.getParcelableExtra("com.MelreTor.AghaniKhalijya.extra.AUDIO_CACHE");
        String result = "com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier file, and try-with-resources closes the stream even
        // when the write fails.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            // Any write failure turns the reply into ERROR. Neither reply carries the map, only
            // the file name.
            result = "com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
