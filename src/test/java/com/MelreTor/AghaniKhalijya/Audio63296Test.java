package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio63296Test {
    private ActivityController<Audio63296> controller;
    private Audio63296 screen;

    @Before
    public void openFromLauncher() {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(1);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio63296.class, intent).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    @Test
    public void listsTracks() {
        ListView list = screen.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track 1", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void tapPlays() {
        shadowOf(screen.getListView()).performItemClick(1);
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
