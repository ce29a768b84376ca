/*
 * Relays AdMob interstitial events to its AdMobInterstitial owner. When an ad closes, it resumes
 * audio paused for it through the static state in InterstitialHelperBase.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener
        extends AdListener {
    final AdMobInterstitial owner;

    InterstitialAdListener(AdMobInterstitial interstitial) {
        owner = interstitial;
    }

    @Override
    public final void onAdClosed() {
        owner.interstitialAd = null;
        Context context = InterstitialHelperBase.adContext;
        // Audio is resumed only when a context is stored and resumeAudio is set. A saved item is
        // sent to AudioService with the play-if-paused action and then cleared so it is not sent
        // again; otherwise audioPaused is reset.
        if (context != null && InterstitialHelperBase.resumeAudio) {
            InterstitialHelperBase.onAdDismissed(context);
            if (InterstitialHelperBase.pausedAudioItem != null) {
                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                context.startService(intent);
                InterstitialHelperBase.pausedAudioItem = null;
            } else {
                InterstitialHelperBase.audioPaused = false;
            }
        }
        InterstitialHelperBase.adContext = null;
        owner.onClosed();
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        String message = "onAdFailedToLoad " + errorCode;
        // onLoadFinished runs before the ad reference is dropped and onLoadFailed is called.
        owner.onLoadFinished();
        owner.interstitialAd = null;
        owner.onLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        owner.onLoadFinished();
    }
}
