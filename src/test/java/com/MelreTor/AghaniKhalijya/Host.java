package com.MelreTor.AghaniKhalijya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The device's part under Robolectric: it runs the app's services and tells the media shadows
 * what the app's files hold. Nothing of the app's own work is done here.
 */
final class Host {
    /** Length the host reports for every track: the asset tones last 1.5 s. */
    static final int TRACK_MS = 1500;

    static AudioService audioService;
    static Audio63296_PlaylistManager playlistManager;

    /**
     * Hands bindService the real AudioService's binder and gives every media file its length.
     * Asset descriptors are named by their offset in the package, so tests can give them tags.
     */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        playlistManager = Robolectric.buildService(Audio63296_PlaylistManager.class).create().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * Runs the intents the app sent AudioService and the playlist manager, as a device would, in
     * the order they were sent, until what they broadcast starts no more.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = nextStartedService(app); intent != null; intent = nextStartedService(app)) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audio63296_PlaylistManager.class.getName())) {
                playlistManager.onHandleIntent(intent);
            }
        }
    }

    private static Intent nextStartedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /**
     * Reads a remote file's ID3v2.3 tag with two range requests, as the device's media framework
     * would, and gives its title, artist, album and year to the metadata retriever's shadow.
     */
    static void readTags(String url) throws IOException {
        byte[] header = fetch(url, 0, 10);
        int size = header[6] << 21 | header[7] << 14 | header[8] << 7 | header[9];
        byte[] tag = fetch(url, 10, size);
        String ids = "TIT2TPE1TALBTYER";
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i + 10 < tag.length && tag[i] != 0; i += 10 + ByteBuffer.wrap(tag, i + 4, 4).getInt()) {
            int id = ids.indexOf(new String(tag, i, 4, StandardCharsets.ISO_8859_1));
            if (id % 4 == 0) {
                ShadowMediaMetadataRetriever.addMetadata(url, keys[id / 4], new String(tag, i + 11,
                        ByteBuffer.wrap(tag, i + 4, 4).getInt() - 1, StandardCharsets.ISO_8859_1));
            }
        }
    }

    private static byte[] fetch(String url, int offset, int length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
        try {
            byte[] bytes = new byte[length];
            new DataInputStream(connection.getInputStream()).readFully(bytes);
            return bytes;
        } finally {
            connection.disconnect();
        }
    }
}
