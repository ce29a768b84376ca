/*
 * Runs one test over two screens, each paired with the share text it must produce after a track is
 * played and then stopped.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * Screens whose share label names other parts of the track than Audio63296's album, artist and
 * year keep their own: with nothing playing, the current track is shared with those parts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareLabelTest {
    /**
     * Each case is named by its screen class, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // artist, title, album
            {Audio63362.class, "Listening to Track 1 (Track 1)"},
            // album, artist, description
            {Audio63364.class, "Listening to Track 1 (A low tone (262 Hz).)"},
        });
    }

    private final Class<? extends SherlockListActivity> type;
    private final String label;

    public ShareLabelTest(Class<? extends SherlockListActivity> type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * Services are run after each item, so the stop has taken effect before share is chosen.
     */
    private void menu(SherlockListActivity screen, int id) {
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        Host.runStartedServices();
    }

    @Test
    public void sharesTheStoppedTrackWithTheScreensOwnParts() {
        Host.prepare();
        SherlockListActivity screen = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices();
        shadowOf(screen.getListView()).performItemClick(0);
        Host.runStartedServices();
        // Stopping first checks that the shared text still names the last track when nothing
        // plays.
        menu(screen, R.id.stop);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(label, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
