package com.MelreTor.AghaniKhalijya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /**
     * Hands bindService the real AudioService's and AudioCacheService's binders and gives every
     * media file its length.
     * Asset descriptors are named by their offset in the package, so tests can give them tags.
     */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * Runs the intents the app sent AudioService, as a device would, in the order they were sent.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
