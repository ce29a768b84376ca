/*
 * Opens Audio65215 through the dashboard and lets its started services run. It then shares the
 * first track and checks that the text names the track with its description.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/**
 * Audio65215 labels what it shares with the track's description where Audio63296 puts the year.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio65215Test {
    @Test
    public void sharedTrackTextCarriesItsDescription() {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(Arrays.asList(
                dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf("Audio65215"));
        Audio65215 screen = Robolectric.buildActivity(Audio65215.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Delivers the intents the screen sent its services while opening, so their results are in
        // place before the share entry is picked.
        Host.runStartedServices();

        // Item id 0 is the first row, Track 1, and group 4 is the share entry, as in
        // Audio63375Test.
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track 1 (A tone of 262 Hz.)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
