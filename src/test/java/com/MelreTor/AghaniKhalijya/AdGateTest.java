/*
 * Robolectric tests that open screens by clicking Dashboard's launcher rows and reading the intent
 * that started. They check four things. Every row whose class exists opens at once. A loaded
 * interstitial holds the start until it closes. Playback paused for an ad resumes on close. A
 * failed load advances FallbackAdManager's fallback index and shows nothing. Setup resets Host and
 * ActivityTracker's static interstitial so that each test starts without an ad.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screens opened from the launcher through ActivityTracker's ad gate, with the ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGateTest {
    private Dashboard dashboard;

    @Before
    public void openLauncher() {
        Host.prepare();
        // interstitial is static, so it is cleared here; otherwise an ad from an earlier test
        // would carry over into this one.
        ActivityTracker.interstitial = null;
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    /**
     * Clicks the row and returns the intent that it started, or null when nothing started.
     * getNextStartedActivity consumes the intent, so each intent is seen only once.
     */
    private Intent open(int position) {
        shadowOf(dashboard.getListView()).performItemClick(position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** The test's own call: the ad loading for the next start reports that it loaded. */
    private InterstitialAd loadAd() {
        // The ad belongs to the interstitial made by an earlier open. Calling this before any open
        // hits the null that setup left.
        InterstitialAd ad = ActivityTracker.interstitial.interstitialAd;
        ad.reportLoaded();
        return ad;
    }

    @Test
    public void everyBuiltScreenOpensAtOnce() {
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        int opened = 0;
        for (int i = 0; i < classes.length - 1; i++) {
            String name = dashboard.getPackageName() + "." + classes[i];
            Intent started = open(i);
            shadowOf(Looper.getMainLooper()).idle();
            // A row whose class is in the build must start exactly that class. A row whose class
            // is missing must start nothing.
            try {
                Class.forName(name);
                assertEquals(name, started.getComponent().getClassName());
                opened++;
            } catch (ClassNotFoundException e) {
                assertNull(started);
            }
        }
        // At least one screen must really open, so a list made only of missing classes cannot
        // pass.
        assertTrue(opened > 0);
        // Setup cleared the field, so a non-null value here can only come from these starts.
        assertNotNull("the starts went through the gate", ActivityTracker.interstitial);
    }

    @Test
    public void aLoadedAdHoldsTheStartUntilItCloses() {
        // The first open makes the ad. Once the ad reports that it loaded, a second open of row 1
        // starts nothing.
        open(1);
        InterstitialAd ad = loadAd();
        assertNull(open(1));
        // Closing the ad releases the held start, which is row 1's screen, Audio63296.
        ad.reportClosed();
        assertEquals(Audio63296.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackPausedForAnAdResumesWhenItCloses() {
        Intent launch = open(1);
        InterstitialAd ad = loadAd();
        // The screen is built from the first launch intent, and its first track is then played.
        Audio63296 screen = Robolectric.buildActivity(Audio63296.class, launch).setup().get();
        Host.runStartedServices();
        shadowOf(screen.getListView()).performItemClick(0);
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());

        // Opening again while the ad has loaded must pause the service, and closing the ad must
        // resume it.
        open(1);
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        assertEquals(PlaybackState.Paused, Host.audioService.getState());
        ad.reportClosed();
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void aFailedLoadMovesToTheNextFallbackShowingNothing() {
        // The index is read by reflection before and after, and one open with no reportLoaded must
        // raise it by exactly one.
        int before = ReflectionHelpers.getStaticField(FallbackAdManager.class, "currentFallbackIndex");
        open(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, (int) ReflectionHelpers.getStaticField(FallbackAdManager.class, "currentFallbackIndex"));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
