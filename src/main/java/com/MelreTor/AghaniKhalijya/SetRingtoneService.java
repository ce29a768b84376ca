/*
 * Turns an app track into a system sound on the IntentService's worker thread. The intent extras
 * give the item, its asset folder and the sound type. A MediaStore audio row is created, the track
 * bytes are streamed into it from assets or over the network, and the row becomes the default. One
 * broadcast then reports the outcome.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: the track is copied into the
 * shared Ringtones folder through MediaStore and set as the default sound of that type. It
 * broadcasts RINGTONE_SET, or ERROR when the copy or the setting fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both result actions start with this prefix, so senders and receivers
     * must build names the same way.
     */
    private static final String PREFIX = "com.MelreTor.AghaniKhalijya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the copy becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // The copy is registered in MediaStore, which holds the file; the default sound is set
            // to its content URI.
            String name = Uri.parse(item.getUri()).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one flag is true for the three standard types; any other type value leaves
            // all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From API 29, MediaStore places the file from RELATIVE_PATH; older systems need an
            // absolute DATA path, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            Uri copy = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (copy == null) {
                throw new IOException("MediaStore insert returned no URI");
            }
            // Given the folder tracks and the uri a.mp3, the asset read is tracks/a.mp3; a null or
            // empty folder reads the uri as it stands.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
                    : new URL(item.getUri()).openStream();
            OutputStream out = getContentResolver().openOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, and each chunk of up to 8192 bytes is
                // written with its real length n.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy);
        } catch (IOException | SecurityException e) {
            // A SecurityException, which setting the system default can throw, reports ERROR just
            // like an I/O failure.
            e.printStackTrace();
            result = "ERROR";
        }
        // The default category is added so that receivers filtering on it match.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
