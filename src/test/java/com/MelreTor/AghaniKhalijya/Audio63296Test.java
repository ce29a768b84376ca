/*
 * Robolectric tests for Audio63296, opened through Dashboard's row 1 with Host running the started
 * services. They cover the track list, playback controls and the blinking elapsed time while
 * paused. They also check that shuffle and repeat settings persist, and cover track info read from
 * asset tags, the options and context menus, and recreation with the info dialog open. Each helper
 * drains the started services after an action, so assertions see the service's reaction.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Audio63296 opened from the launcher, with the host running its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63296Test {
    private ActivityController<Audio63296> controller;
    private Audio63296 screen;
    private Intent launch;

    @Before
    public void openFromLauncher() {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(1);
        launch = shadowOf(dashboard).getNextStartedActivity();
        open();
    }

    /**
     * Builds a new controller from the same launch intent. It is called again after a destroy to
     * check which settings were kept.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio63296.class, launch).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /**
     * Moves the main looper clock forward, running the delayed posts that fall due, such as
     * progress updates and blink steps.
     */
    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTheAlbumTracks() {
        ListView list = screen.getListView();
        // The album has five tracks, and row 0 shows "Track 1".
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Track 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsPausesSkipsAndSeeks() {
        shadowOf(screen.getListView()).performItemClick(1);
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // With whole-second truncation, "0:01" means Host.TRACK_MS is at least 1000 and below
        // 2000.
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MS, seekBar.getMax());

        // After one simulated second, the elapsed text reads "0:01" and the seek bar has reached
        // at least 1000.
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Visibility is sampled before and after 500 ms while paused; a change proves that the
        // label blinks.
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        idleFor(500);
        assertTrue("the elapsed time blinks while paused", elapsed.getVisibility() != before);

        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        // Play resumes the same track, index 1, instead of restarting the list.
        assertEquals(1, Host.audioService.getPlaylist().getCurrentIndex());

        // Next moves from Track 2 to Track 3, and two prevs step back to Track 1.
        click(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        // The listener is called directly with fromUser true, as a drag would call it. Idling then
        // lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, Host.audioService.getPosition());
        // 700 ms truncates to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAreKeptAndRuleTheService() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles on each click: the first gives ONE_TRACK, the second ALL_TRACKS, and the
        // repeat-all icon is shown.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, screen.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());

        // The screen is destroyed and rebuilt, and the repeat mode must come back from stored
        // state as ALL_TRACKS.
        controller.pause().stop().destroy();
        open();
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());

        // The last row, index 4, is played past its length. ALL_TRACKS must wrap to index 0 and
        // keep playing.
        shadowOf(screen.getListView()).performItemClick(4);
        Host.runStartedServices();
        idleFor(Host.TRACK_MS + 100);
        assertEquals("after the last track ALL_TRACKS starts over", 0,
                Host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void showsTrackInfoFromTheAssetTags() throws Exception {
        // The tags are registered under the asset's descriptor, offset and length. The retriever
        // returns them only for a data source equal to that one.
        android.content.res.AssetFileDescriptor asset =
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio63296/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

        // Background work runs inline, but the result is still posted to the main looper. So the
        // progress dialog is seen first, and idling then delivers the info dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 6 is the context group these tests use to request track info, and the item id
        // serves as the row position.
        assertTrue(screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 6;
            }
        }));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2015", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The description comes from the track list, not from the tags.
        assertEquals("A low tone (220 Hz).", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    private void requestTrackInfo(int position) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void untaggedTrackShowsTitleAndDescriptionOnly() {
        // No tags are registered for Track 3, so the artist row is GONE while the title and
        // description still show.
        requestTrackInfo(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    /**
     * Builds an ActionBarSherlock menu item with only its id set, so the handler is reached
     * through the id alone.
     */
    private boolean menu(int id) {
        boolean handled = screen.onOptionsItemSelected(
                new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, id, 0, 0, ""));
        Host.runStartedServices();
        return handled;
    }

    @Test
    public void optionsMenuItemsDoWhatTheirHandlersSay() {
        shadowOf(screen.getListView()).performItemClick(0);
        Host.runStartedServices();
        // Play starts on row 0 so that stop has something to stop.
        assertTrue(menu(R.id.stop));
        assertEquals(PlaybackState.Stopped, Host.audioService.getState());

        menu(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.getPlaylistMode());
        assertTrue(menu(R.id.repeat_mode_single));
        assertEquals(RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());

        // The share text still names Track 1 after the stop.
        assertTrue(menu(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing is playing after the stop, so this shows the no-track toast.
        assertTrue(menu(R.id.goto_current_track));
        assertEquals("No track is currently playing", ShadowToast.getTextOfLatestToast());

        assertTrue(menu(R.id.about));
        assertEquals("About Aghani Khalijya", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // Home finishes the screen.
        assertTrue(menu(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void longPressShareSendsTheTracksText() {
        // Group 4 on row 1 shares that track's text as text/plain.
        screen.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsListInfoDialogAndPlayState() {
        // Row 1 is played and its info dialog opened before a recreate, which acts as a rotation.
        // The flag, dialog, list and playback must all survive.
        shadowOf(screen.getListView()).performItemClick(1);
        Host.runStartedServices();
        requestTrackInfo(1);

        controller.recreate();
        screen = controller.get();
        Host.runStartedServices();

        assertTrue(screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(5, screen.getListView().getAdapter().getCount());
        assertTrue(Host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void trackInfoFetchRestoredBeforeThePlaylistLoadsShowsTheTitle() {
        // This executor drops every task, so the fetch never runs before the recreate and is still
        // pending afterwards.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });

        controller.recreate();
        screen = controller.get();
        // The framework shows the fetching dialog (id 3) again after a rotation, while the saved
        // playlist still loads; Robolectric restores no managed dialogs, so the test does.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        // After idling, the restored fetch must end in the info dialog for Track 2. So the title
        // is resolved once the playlist has loaded.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
