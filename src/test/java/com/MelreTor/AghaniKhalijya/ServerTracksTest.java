/*
 * Runs Audio63296 against a RadioServer started on a free loopback port, with the screen opened
 * from the intent that the dashboard's row 1 starts. Each test opens the screen through open() and
 * drives it with list clicks, menu items and context items. The app's network threads work in real
 * time, so await() polls the wall clock and idles the main looper until a condition holds. The
 * radio is started before the screen and stopped after it; a test may stop it and start a new one
 * in between on the same port.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.Supplier;

import radio.RadioServer;

/**
 * Audio63296's server tracks (a remote file, the live stream and the radio's playlist) against
 * the radio stand-in started here on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTracksTest {
    /**
     * A test may replace this with a new server, so stopRadio always stops the current one.
     */
    private RadioServer radio;
    /**
     * Stays null until open() runs, which is how stopRadio knows whether there is a screen to tear
     * down.
     */
    private ActivityController<Audio63296> controller;
    private Audio63296 screen;
    /**
     * Reused each time open() builds the screen, including the reopen inside a test.
     */
    private Intent launch;

    @Before
    public void startRadioAndPrepareTheHost() throws Exception {
        // Binding port 0 gets a port the OS reports as free, and the socket is closed again before
        // RadioServer binds it. The property must be set before new RadioServer(), because the
        // server reads radio.port when it is constructed. A server built later in the test gets
        // the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("radio.port", String.valueOf(free.getLocalPort()));
        }
        radio = new RadioServer();
        radio.start();
        Host.prepare();
        // Clicking row 1 on a set-up Dashboard and taking the intent it starts gives the launch
        // intent, so the screen opens as the dashboard would open it.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(1);
        launch = shadowOf(dashboard).getNextStartedActivity();
    }

    @After
    public void stopRadio() {
        radio.stop();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio63296.class, launch).setup();
        screen = controller.get();
        // This is called only after setup(), so whatever setup() started is there for it to run
        // before the test looks at the screen.
        Host.runStartedServices();
    }

    private String rowTitle(int position) {
        return screen.playlist.getItem(position).getTitle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the app's own network threads work, running what they post, until the condition holds. */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // The budget is two song lengths: 6000 ms with SONG_MS at 3000, enough for the stream
        // title to change once. The condition is checked before each sleep, so a condition that is
        // already true returns at once. Otherwise each 50 ms round idles the main looper, so
        // results the network threads posted get delivered.
        for (long end = System.currentTimeMillis() + 2 * RadioServer.SONG_MS; !condition.get(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog trackInfo(int position) {
        // Any AsyncTask that the selection starts then runs inline on this thread instead of on a
        // pool thread, so its work is done before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The item id is the row position, and the group id is fixed at 6.
        screen.onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean showsProgress(View view) {
        // The class must match exactly, so ProgressBar subclasses are not counted; isShown() also
        // requires every ancestor to be visible.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        // A view that is not a group fails the loop condition at once, which ends the search at
        // leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsProgress(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private void playStream() throws InterruptedException {
        // Row 4 starts the live stream. The title view matches radio.songTitle() only once the
        // in-band now-playing text has arrived, and the song may change meanwhile, so the check
        // polls.
        shadowOf(screen.getListView()).performItemClick(4);
        Host.runStartedServices();
        await(() -> text(R.id.track_title).equals(radio.songTitle()));
    }

    /** On a screen this wide the refresh item stands in the action bar, not in the overflow menu. */
    @Test
    @Config(qualifiers = "w600dp")
    public void expandsSavesLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        open();
        // The seven rows are the five listed without the server (see the last test) plus the two
        // entries of /playlist.m3u. Their EXTINF titles appear at rows 5 and 6. Row 3 reads
        // Morning Tide, the title tag RadioServer writes into /audio/1.mp3.
        assertEquals(7, screen.getListView().getAdapter().getCount());
        assertEquals("Morning Tide", rowTitle(3));
        assertEquals("Gulf Strings - Pearl Divers", rowTitle(5));
        assertEquals("Gulf Radio", rowTitle(6));
        // The reopen below depends on this file existing.
        assertTrue(new File(screen.getFilesDir(), "Audio63296_playlist.json").exists());

        // With the server down, the reopened screen can only get its seven rows from the saved
        // file.
        radio.stop();
        controller.pause().stop().destroy();
        open();
        assertEquals("the saved playlist is loaded, not expanded again", 7, screen.getListView().getAdapter().getCount());

        radio = new RadioServer();
        radio.start();
        // This is kept to prove that the refresh replaces the playlist object rather than keeping
        // the loaded one.
        Playlist loaded = screen.playlist;
        screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, R.id.refresh, 0, 0, ""));
        // This is checked before the services run: the spinner appears at once and must be gone
        // once the services have done the refresh.
        assertTrue(showsProgress(screen.getWindow().getDecorView()));
        Host.runStartedServices();
        assertNotSame(loaded, screen.playlist);
        assertEquals(7, screen.getListView().getAdapter().getCount());
        assertEquals(false, showsProgress(screen.getWindow().getDecorView()));
    }

    @Test
    public void liveStreamShowsItsNowPlayingTextAsItChanges() throws Exception {
        open();
        playStream();
        String first = text(R.id.track_title);
        // The title must move away from the first song and settle on the server's current one.
        await(() -> !text(R.id.track_title).equals(first) && text(R.id.track_title).equals(radio.songTitle()));
    }

    @Test
    public void trackInfoShowsStationStatisticsAndFileTags() throws Exception {
        open();
        playStream();
        // The expected figures match what /7.html reports at this point: one /live connection from
        // playStream, from one address, at 32 kbps.
        Dialog stream = trackInfo(4);
        assertTrue(text(stream, R.id.title_text).startsWith("Gulf Radio"));
        String statistics = text(stream, R.id.shoutcast_text);
        assertTrue(statistics, statistics.contains("Stream is online"));
        assertTrue(statistics, statistics.contains("Listeners: 1 (1 unique)"));
        assertTrue(statistics, statistics.contains("Bitrate: 32 kbps"));
        // Robolectric prepares a dialog only when it creates it, where a device prepares it on
        // every show, so the closed info dialog is dropped before the next one.
        ((AlertDialog) stream).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);

        // The tags of row 3's file are read first. The expected artist, album and year are the
        // ones RadioServer writes into /audio/1.mp3.
        Host.readTags(screen.playlist.getItem(3).getUri());
        Dialog file = trackInfo(3);
        assertEquals("Gulf Strings", text(file, R.id.artist_text));
        assertEquals("Coastline", text(file, R.id.album_text));
        assertEquals("2014", text(file, R.id.year_text));
    }

    @Test
    public void withTheServerStoppedAssetTracksStillListAndPlay() throws Exception {
        // The server is stopped before open(), so only the five rows that need no server are
        // listed.
        radio.stop();
        open();
        assertEquals(5, screen.getListView().getAdapter().getCount());
        assertEquals("Track 1", rowTitle(0));

        Dialog stream = trackInfo(4);
        assertEquals("Gulf Radio", text(stream, R.id.title_text));
        // With /7.html unreachable, the statistics view is hidden rather than left empty.
        assertEquals(View.GONE, stream.findViewById(R.id.shoutcast_text).getVisibility());

        shadowOf(screen.getListView()).performItemClick(0);
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
    }
}
