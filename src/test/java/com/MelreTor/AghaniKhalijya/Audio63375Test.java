/*
 * Opens Audio63375 from the dashboard the way a user would, by clicking the row whose name in
 * dashboard_classes is Audio63375. It then picks the share entry for the second track and checks
 * the text of the ACTION_SEND intent.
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
 * Audio63375 labels a shared track with its description where Audio63296 uses the album.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63375Test {
    @Test
    public void sharedTrackCarriesItsDescription() {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The row is found by name rather than by a fixed position, so reordering
        // dashboard_classes does not break the test.
        int position = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf("Audio63375");
        shadowOf(dashboard.getListView()).performItemClick(position);
        Intent launch = shadowOf(dashboard).getNextStartedActivity();
        Audio63375 screen = Robolectric.buildActivity(Audio63375.class, launch).setup().get();

        // Item id 1 picks the second row, Track 2, since ids count from 0. Group 4 is the entry
        // the ACTION_SEND assertion shows to be sharing.
        screen.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 (A high tone (523 Hz).)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
