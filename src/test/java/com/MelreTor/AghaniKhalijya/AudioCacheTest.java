/*
 * Drives the cache entries of Audio63296's long-press menu against a local HttpServer that serves
 * one WAV-typed body and one HTML-typed body, and records the Accept header of each request. Each
 * test opens the screen, swaps in a two-track remote playlist and counts adapter redraws. It then
 * picks menu entries and lets Host run the started services, so downloads, saves and loads finish
 * before the checks. Results are read from the paths the cache service names, the broadcasts the
 * application sent and the menu rebuilt afterwards.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio63296's cache jobs, opened from the launcher, with a small server of the test's own for
 * the remote tracks and the host running the cache services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private HttpServer server;
    /**
     * Accept header of the most recent request to either path, or null until one arrives.
     */
    private String accepted;
    private Intent launch;
    private ActivityController<Audio63296> controller;
    private Audio63296 screen;
    private String tone;
    private String page;
    /**
     * Number of change notices the list adapter sent since open(), or since a test last set this
     * back to 0.
     */
    private int redraws;

    @Before
    public void openWithRemoteTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/tone.wav", "audio/wav", new byte[] {'R', 'I', 'F', 'F'});
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        tone = base + "/tone.wav";
        page = base + "/page.html";

        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Row 1 of the dashboard starts Audio63296. The intent is kept so open() can build the
        // screen again after it is destroyed.
        shadowOf(dashboard.getListView()).performItemClick(1);
        launch = shadowOf(dashboard).getNextStartedActivity();
        open();
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The content length is declared up front, so the body goes out in one write before
            // the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the screen and gives it a playlist of the two remote tracks. */
    private void open() {
        // setup() takes the screen through create, start and resume, and Host then runs the
        // intents it sent on the way.
        controller = Robolectric.buildActivity(Audio63296.class, launch).setup();
        screen = controller.get();
        Host.runStartedServices();
        Playlist remote = new Playlist("remote", "Remote");
        remote.add(new AudioItem(tone, "Tone", "", TrackType.FILE));
        remote.add(new AudioItem(page, "Page", "", TrackType.FILE));
        screen.playlist = remote;
        BaseAdapter adapter = (BaseAdapter) screen.getListAdapter();
        ((PlaylistAdapter) adapter).setPlaylist(remote);
        // The observer is registered after setPlaylist, so only changes made by the tests' menu
        // actions are counted.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws++;
            }
        });
    }

    /** The entry titled so in the row's long-press menu, or null. */
    private MenuItem entry(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the real menu for the row, as a long press would, with the id equal to the
        // position.
        screen.onCreateContextMenu(menu, screen.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Runs the started services after the pick, so any work the entry handed to a service is done
     * before the caller checks.
     */
    private void longPress(int position, String title) {
        screen.onContextItemSelected(entry(position, title));
        Host.runStartedServices();
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application sent during the test, not just the latest one, so
        // the order of sending does not matter.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private File cached(String uri) {
        // This is the cache service's path for the URI, whether or not the file exists yet.
        return new File(screen.cacheService.getTempPath(uri));
    }

    @Test
    public void openingLoadsTheCacheFileAndClosingSavesIt() {
        AudioCacheService first = screen.cacheService;
        assertNotNull(first);
        // 700 is a marker value: seeing it again after reopening shows that the cache file was
        // written and read back.
        first.setProgress(tone, 700);

        // Destroying the screen drops its binding. The next run of services sees this, recreates
        // the cache service and runs whatever was queued.
        controller.pause().stop().destroy();
        Host.runStartedServices();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio63296_cache.dat").exists());

        open();
        // A different instance proves the service was recreated, so the 700 below can only have
        // come from the saved file.
        assertNotSame(first, screen.cacheService);
        assertTrue(broadcastSent("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED"));
        assertEquals(700, screen.cacheService.getItem(tone).progress);
    }

    @Test
    public void downloadCachesTheTrackOnce() {
        longPress(0, "Download");
        assertEquals("audio/*", accepted);
        assertTrue(cached(tone).exists());
        assertTrue(screen.isTrackCached(tone));
        assertTrue(redraws > 0);
        // Once the track is cached, the row's menu no longer offers Download, so entry returns
        // null.
        assertNull(entry(0, "Download"));

        // Group 12 on row 0 asks the cache for the track again. The ALREADY_IN_CACHE broadcast
        // shows it is turned away as a repeat.
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 12;
            }
        });
        Host.runStartedServices();
        assertTrue(broadcastSent("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void htmlAnswerIsRefused() {
        // Row 1 is the page served as text/html.
        longPress(1, "Download");
        assertTrue(broadcastSent("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ERROR"));
        assertEquals(CacheState.ERROR, screen.cacheService.getStatus(page));
        assertFalse(cached(page).exists());
        // After the refusal, neither the finished file nor a leftover .part file may remain.
        assertFalse(new File(cached(page) + ".part").exists());
        assertFalse(screen.isTrackCached(page));
    }

    @Test
    public void deleteUncachesAndRewindClearsTheResumePosition() {
        // Runs any AsyncTask at once on the calling thread, so work a menu entry hands to one is
        // finished when longPress returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        longPress(0, "Download");
        // Reset here so that only the delete's redraws are counted.
        redraws = 0;
        longPress(0, "Delete from cache");
        assertFalse(cached(tone).exists());
        assertFalse(screen.isTrackCached(tone));
        assertTrue(redraws > 0);
        assertNotNull(entry(0, "Download"));

        // 900 marks a saved resume position, which Rewind must bring back to 0.
        screen.cacheService.setProgress(tone, 900);
        longPress(0, "Rewind");
        assertEquals(0, screen.cacheService.getItem(tone).progress);
    }

    @Test
    public void cachedTrackPlaysFromItsLocalFile() {
        List<DataSource> played = new ArrayList<>();
        // Records every source the media player is given while still reporting Host's track
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
        });
        longPress(0, "Download");
        shadowOf(screen.getListView()).performItemClick(0);
        Host.runStartedServices();
        // The last source played must be the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cached(tone).getPath()), played.get(played.size() - 1));
        assertTrue(Host.audioService.isPlaying());
    }
}
