/*
 * Builds the dashboard and checks its list: 21 rows, from "Album 1" at 0 to "Rate this app" at 20.
 * The last row opens the app's store page with ACTION_VIEW. The test then picks the About options
 * item and checks the dialog's title and the text in its app_version view.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsEntriesOpensStoreLinkAndAbout() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Album 1", list.getAdapter().getItem(0));
        assertEquals("Rate this app", list.getAdapter().getItem(20));

        shadowOf(list).performItemClick(20);
        Intent market = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.MelreTor.AghaniKhalijya", market.getDataString());

        // The test builds an ActionMenuItem with id 0 and title About by hand and calls
        // onOptionsItemSelected directly, without inflating the menu.
        dashboard.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(
                dashboard, 0, 0, 0, 0, "About"));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Aghani Khalijya", shadowOf(about).getTitle().toString());
        TextView version = about.findViewById(R.id.app_version);
        assertEquals("Version 4.5.1", version.getText().toString());
    }
}
