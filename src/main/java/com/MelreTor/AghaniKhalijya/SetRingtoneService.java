package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: the track is copied into the
 * app's ringtones folder and set as the default sound of that type. It broadcasts RINGTONE_SET,
 * or ERROR when the copy or the setting fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.MelreTor.AghaniKhalijya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
                    : new URL(item.getUri()).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
