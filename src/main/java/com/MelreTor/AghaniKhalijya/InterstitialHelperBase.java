/*
 * Every field is static, so only one ad is tracked at a time. onAdShown stores the screen and
 * binds to AudioService with flag 0. If the service is playing, the connection records the item,
 * sets audioPaused and sends ACTION_PAUSE through adContext. onAdDismissed unbinds the same
 * connection.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base of the interstitial helpers. While an ad shows, the track AudioService is playing is
 * paused, and InterstitialAdListener plays it again when the ad closes.
 */
abstract class InterstitialHelperBase {
    /** The screen the showing ad was started from; null while no ad shows. */
    static Context adContext;
    /** Whether a track paused for an ad is played again when the ad closes. */
    static final boolean resumeAudio = true;
    /** Set once the showing ad paused the audio. */
    static boolean audioPaused;
    /** The track paused for the showing ad. */
    static AudioItem pausedAudioItem;

    /**
     * Looks at AudioService while an ad shows: a playing track is kept and paused.
     */
    private static final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioService service = (AudioService) ((ServiceBinder) binder).getService();
            // A track that is not playing is left alone: no pause is sent, and neither audioPaused
            // nor pausedAudioItem is written.
            if (service.isPlaying()) {
                audioPaused = true;
                pausedAudioItem = service.getCurrentItem();
                // adContext must be set before this runs, which onAdShown does before it binds.
                adContext.startService(new Intent(AudioService.ACTION_PAUSE, null, adContext, AudioService.class));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Called as an ad shows over context. The connection reaches AudioService only while it runs:
     * it does not start it.
     */
    static void onAdShown(Context context) {
        adContext = context;
        // resumeAudio is the constant true, so the bind always happens.
        if (resumeAudio) {
            context.bindService(new Intent(context, AudioService.class), audioConnection, 0);
        }
    }

    /**
     * Called as the ad closes, before the paused track is played again.
     */
    static void onAdDismissed(Context context) {
        // The unbind requires that onAdShown bound this connection earlier; adContext is not
        // cleared here.
        context.unbindService(audioConnection);
    }
}
