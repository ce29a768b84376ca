/*
 * Sets up, under Robolectric, the device side that the app's services and media calls rely on.
 * prepare() must run before a screen is built, so that bindService returns the real services'
 * binders and the media shadows know the track lengths. runStartedServices() then stands in for
 * the system: it delivers each started-service intent in order and idles the main looper between
 * them. State sits in static fields, so each test calls prepare() to start from fresh services.
 * readTags() fills the metadata shadow from a remote file's ID3 tag.
 */
package com.MelreTor.AghaniKhalijya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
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

    /**
     * The single AudioService whose binder every bind receives and whose onStartCommand gets every
     * started intent for it.
     */
    static AudioService audioService;
    /**
     * Controller of the current cache service, replaced whenever the screens drop every binding,
     * so the next bind meets a new instance.
     */
    static ServiceController<AudioCacheService> cacheService;
    /** Whether a screen held a binding when the started services last ran. */
    private static boolean bound;
    /**
     * Every playlist manager intent is delivered to this one instance, so its state carries from
     * one intent to the next.
     */
    static Audio63296_PlaylistManager playlistManager;

    /**
     * Hands bindService the real AudioService's binder, and AudioCacheService's for the intent
     * that names it, mounts external storage and gives every media file its length. Asset
     * descriptors are named by their offset in the package, so tests can give them tags.
     */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() is run, and onBind(null) supplies the binder, so bound calls and started
        // intents reach the same instance.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        createCacheService();
        // Reset so that a binding left by an earlier test's screen does not count as dropped in
        // this one.
        bound = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playlistManager = Robolectric.buildService(Audio63296_PlaylistManager.class).create().get();
        // Every source reports TRACK_MS with no preparation delay, so preparing completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // A descriptor at offset 1234 becomes the data source "asset@1234".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private static void createCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        // The binder is keyed by the intent naming the class, so a bind through that intent gets
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(null));
    }

    /**
     * Runs the intents the app sent its services and Audio63296's playlist manager, as a device
     * would, in the order they were sent, delivering what each broadcasts before the next, until
     * what they broadcast starts no more. Once the screens have dropped every
     * binding, the cache service is destroyed, and the next bind creates it anew.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Compares against the previous run: only a change from bound to unbound recreates the
        // service, so repeated runs while unbound leave it alone.
        boolean wasBound = bound;
        bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        if (wasBound && !bound) {
            // This happens before the loop, so intents queued after the unbind reach the new
            // instance.
            cacheService.destroy();
            createCacheService();
        }
        for (Intent intent = nextStartedService(app); intent != null; intent = nextStartedService(app)) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                // Robolectric lists bind intents among the started ones; the cache's names no action.
                cacheService.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                // IntentService subclasses get a fresh instance per intent, and onHandleIntent
                // runs directly on the test thread instead of a worker.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio63296_PlaylistManager.class.getName())) {
                playlistManager.onHandleIntent(intent);
            }
            // Delivers what this intent's handling posted or broadcast before the next intent
            // runs, so a reply that starts another service joins the queue.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle flushes whatever the last intent posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStartedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // An empty queue may only mean the looper still holds work that starts a service, so one
        // idle lets that work run before giving up.
        if (intent == null) {
            shadowOf(Looper.getMainLooper()).idle();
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
        // ID3v2 tag sizes are synchsafe, with seven bits per byte. For example, size bytes 0,0,2,1
        // give 2<<7|1 = 257 tag bytes after the 10-byte header.
        int size = header[6] << 21 | header[7] << 14 | header[8] << 7 | header[9];
        byte[] tag = fetch(url, 10, size);
        String ids = "TIT2TPE1TALBTYER";
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        // Each frame has a 10-byte header with its size as a plain big-endian int at offset 4. The
        // loop stops at zero padding, or when less than a header plus one byte is left.
        for (int i = 0; i + 10 < tag.length && tag[i] != 0; i += 10 + ByteBuffer.wrap(tag, i + 4, 4).getInt()) {
            int id = ids.indexOf(new String(tag, i, 4, StandardCharsets.ISO_8859_1));
            // indexOf gives -1 for frames not asked for, and it can match across two ids, so only
            // hits at a multiple of 4 are kept; id/4 then picks the key.
            if (id % 4 == 0) {
                // The text skips the 10-byte header and the encoding byte, so its length is the
                // frame size minus one.
                ShadowMediaMetadataRetriever.addMetadata(url, keys[id / 4], new String(tag, i + 11,
                        ByteBuffer.wrap(tag, i + 4, 4).getInt() - 1, StandardCharsets.ISO_8859_1));
            }
        }
    }

    private static byte[] fetch(String url, int offset, int length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HTTP ranges are inclusive, so offset 10 with length 257 asks for bytes=10-266.
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
        try {
            byte[] bytes = new byte[length];
            // readFully throws EOFException if fewer bytes arrive than were asked for.
            new DataInputStream(connection.getInputStream()).readFully(bytes);
            return bytes;
        } finally {
            connection.disconnect();
        }
    }
}
