/*
 * Parameterized Robolectric test that runs once per joined screen name. Each run finds the name's
 * row in dashboard_classes and clicks it. It then checks the started class's simple name and
 * builds that activity. The list size is compared with the screen's own title array, and after row
 * 1 is clicked, playback and the shown title are checked.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * Each joined album screen opened from its launcher entry lists its tracks and plays one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // one row per joined screen, in launcher order
            {"Audio63293"},
            {"Audio63313"},
            {"Audio63318"},
            {"Audio63325"},
            {"Audio63339"},
            {"Audio63343"},
            {"Audio63350"},
            {"Audio63354"},
            {"Audio63359"},
            {"Audio63362"},
            {"Audio63364"},
            {"Audio63367"},
            {"Audio63369"},
            {"Audio63371"},
            {"Audio63374"},
            {"Audio63375"},
            {"Audio65215"},
            {"Audio65217"},
            {"Audio65222"},
        });
    }

    private final String screenName;

    public AlbumScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() throws Exception {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        Resources res = dashboard.getResources();
        // The row is found by name, so the test works whatever position the name has in the array.
        int position = Arrays.asList(res.getStringArray(R.array.dashboard_classes)).indexOf(screenName);
        shadowOf(dashboard.getListView()).performItemClick(position);
        Intent launch = shadowOf(dashboard).getNextStartedActivity();
        // forName and asSubclass throw if the started class is missing or is not an Activity.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(screenName, type.getSimpleName());

        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        // Lets the service that the screen started handle its intents before anything is checked.
        Host.runStartedServices();
        // The titles come from an array named after the screen, such as Audio63293_track_titles.
        // getIdentifier returns 0 for a missing array, and getStringArray then throws.
        String[] titles = res.getStringArray(
                res.getIdentifier(screenName + "_track_titles", "array", screen.getPackageName()));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(titles.length, list.getAdapter().getCount());

        // Row 1 is the second track, so the title view must show titles[1].
        shadowOf(list).performItemClick(1);
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
