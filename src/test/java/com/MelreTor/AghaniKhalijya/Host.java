package com.MelreTor.AghaniKhalijya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric: it runs the app's services and tells the media shadows
 * what the app's files hold. Nothing of the app's own work is done here.
 */
final class Host {
    /** Length the host reports for every track: the asset tones last 1.5 s. */
    static final int TRACK_MS = 1500;

    static AudioService audioService;
    static ServiceController<AudioCacheService> cacheService;
    /** Whether a screen held a binding when the started services last ran. */
    private static boolean bound;

    /**
     * Hands bindService the real AudioService's binder, and AudioCacheService's for the intent
     * that names it, mounts external storage and gives every media file its length. Asset
     * descriptors are named by their offset in the package, so tests can give them tags.
     */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        createCacheService();
        bound = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private static void createCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(null));
    }

    /**
     * Runs the intents the app sent its services, as a device would, in the order they were sent,
     * delivering what each broadcasts before the next. Once the screens have dropped every
     * binding, the cache service is destroyed, and the next bind creates it anew.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean wasBound = bound;
        bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        if (wasBound && !bound) {
            cacheService.destroy();
            createCacheService();
        }
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                // Robolectric lists bind intents among the started ones; the cache's names no action.
                cacheService.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
