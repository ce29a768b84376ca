/*
 * Checks Audio63296's "Set as" long-press entries end to end. The screen is opened from the
 * dashboard, a MediaStoreHost provider answers MediaStore inserts, and each picked entry's
 * SetRingtoneService intents run on the test thread. A check passes when the default ringtone,
 * notification or alarm URI reads back the same bytes as the track's asset. A refusal must instead
 * leave a toast and no default set.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio63296's long-press "Set as ..." entries, with the host running SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Audio63296 screen;

    @Before
    public void openFromLauncher() {
        Host.prepare();
        // Registered under MediaStore's authority, so the service's inserts and file opens reach
        // MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(1);
        screen = Robolectric.buildActivity(Audio63296.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        Host.runStartedServices();
    }

    /** Long-press the track at the position and pick the context menu entry of the group. */
    private void longPress(int position, int group) {
        // The item id is the row position and the group picks the entry. The test below shows
        // groups 1, 2 and 3 setting the ringtone, notification and alarm.
        screen.onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
        // Drains every service the screen started but runs only SetRingtoneService. All others are
        // taken off the queue without running.
        for (Intent intent = shadowOf(screen).getNextStartedService(); intent != null;
                intent = shadowOf(screen).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling delivers the broadcasts and toasts the service sent, so any refusal toast exists
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's MediaStore: each inserted row keeps its values, and its file in the cache. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Row i+1 holds the values of the i-th insert, and rows are never removed.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1, so the first insert returns a URI ending in /1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reads MIME_TYPE from the row the id names; an id with no row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The service's write and the test's read open the same cache file, media1 for id 1,
            // so the bytes written are the bytes read back.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Query, update and delete do nothing, because the tests use only insert, getType and
            // openFile.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachSetAsEntryMakesTheTracksCopyThatDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // group - 1 serves as both the row and the index into types. For example, group 2 sets row
        // 1's track2.wav as the notification sound.
        for (int group = 1; group <= 3; group++) {
            longPress(group - 1, group);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertArrayEquals(read(app.getAssets().open("Audio63296/track" + group + ".wav")),
                    read(app.getContentResolver().openInputStream(sound)));
        }
        // The screen's receiver must stay silent when every set succeeds.
        assertEquals("the screen's receiver shows nothing", 0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() throws Exception {
        // Phone type NONE marks a device without telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        longPress(0, 1);
        assertEquals("This device can't make phone calls, so the track can't be set as the ringtone.",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Group 3 on the same row sets the alarm, which does not need telephony.
        longPress(0, 3);
        assertArrayEquals(read(app.getAssets().open("Audio63296/track1.wav")),
                read(app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));
    }

    @Test
    public void refusesWithoutExternalStorage() {
        // Storage is unmounted after setup, so the screen opened with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPress(0, 2);
        assertEquals("Can't set the notification sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
