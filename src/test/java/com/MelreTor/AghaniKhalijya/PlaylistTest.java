/*
 * Exercises Playlist, AudioItem, TrackType, PlaylistFile, the playlist manager and TimeFormatter
 * directly, using small playlists of asset tracks. Manager intents are handed straight to
 * onHandleIntent. Replies are read as the last broadcast the application sent, status comes
 * through getStatus, and the system clock is moved forward to age the saved file.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules playback rests on: advancing under the repeat and play-order modes, playlist
 * comparisons, track types, the saved playlist file and time formatting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each URI doubles as its track's title, and every track is an asset.
     */
    private static Playlist album(String id, String... uris) {
        Playlist playlist = new Playlist(id, "Album");
        for (String uri : uris) {
            playlist.add(new AudioItem(uri, uri, "", TrackType.ASSET));
        }
        return playlist;
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist playlist = album("Audio1/list", "a", "b");
        // Index 1 is the last of the two tracks.
        playlist.setCurrentIndex(1);
        assertFalse("OFF stops after the last track", playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 1 when the track ends. As the MANUAL call shows, a user's next
        // from the last track is still refused.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK replays the track that ended", 1, playlist.getCurrentIndex());
        assertFalse("a manual next is not held by ONE_TRACK", playlist.advance(AdvanceReason.MANUAL));

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from 1 back to 0.
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals("previous from the first wraps under ALL_TRACKS", 1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        // -1 means there is no current track, and MANUAL then moves to index 0 even under OFF.
        playlist.setCurrentIndex(-1);
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals("no current track starts at the first", 0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = album("Audio1/list", "a", "b", "c", "d", "e");
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // The starting index is not recorded. Reaching five distinct indexes by advance alone
        // therefore means every track, the first in the shuffled order included, is reached by an
        // advance and none twice.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        while (playlist.advance(AdvanceReason.TRACK_ENDED)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, seen.size());
    }

    @Test
    public void comparisonsTellInstancesAlbumsOrdersAndTracksApart() {
        Playlist playlist = album("Audio1/list", "a", "b");
        Playlist reversed = album("Audio1/list", "b", "a");
        // isSameInstance is identity. isSamePlaylist passes for a reversed copy with the same id
        // but fails for another id or null. hasSameTracks ignores order, while hasSameOrder does
        // not.
        assertTrue(playlist.isSameInstance(playlist));
        assertFalse(playlist.isSameInstance(album("Audio1/list", "a", "b")));
        assertTrue(playlist.isSamePlaylist(reversed));
        assertFalse(playlist.isSamePlaylist(album("Audio2/list", "a", "b")));
        assertFalse(playlist.isSamePlaylist(null));
        assertTrue(playlist.hasSameTracks(reversed));
        assertFalse(playlist.hasSameTracks(album("Audio1/list", "a", "c")));
        assertFalse(playlist.hasSameOrder(reversed));
        assertTrue(playlist.hasSameOrder(album("Audio1/list", "a", "b")));
        assertEquals(1, reversed.indexOfUri("a"));
        assertEquals(-1, reversed.indexOf(new AudioItem("c", "c", "", TrackType.ASSET)));
        assertNull(playlist.getItem(2));
        // The folder is the part of the id before the slash, so Audio1/list gives Audio1.
        assertEquals("Audio1", playlist.getFolder());
    }

    @Test
    public void typeTokensDecideWhatATrackIs() {
        AudioItem asset = new AudioItem("a.wav", "A", "", TrackType.fromToken("asset"));
        AudioItem file = new AudioItem("http://localhost/a.mp3", "A", "", TrackType.fromToken("file"));
        // The token " Stream " still maps to a live stream, so fromToken accepts it despite the
        // spaces and the capital letter.
        AudioItem stream = new AudioItem("http://localhost/live", "A", "", TrackType.fromToken(" Stream "));
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(file.isRemote() && file.isDownloadable() && !file.getType().isLiveStream());
        assertTrue(stream.isRemote() && !stream.isDownloadable() && stream.getType().isLiveStream());
        // Two nulls count as the same item, while one null does not.
        assertTrue(AudioItem.isSameItem(null, null));
        assertFalse(AudioItem.isSameItem(asset, null));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio63296_track_types, R.array.Audio63296_track_files));
    }

    @Test
    public void savedPlaylistReadsBackWithItsTracksAndTime() throws Exception {
        Playlist playlist = album("Audio1/list", "a", "b");
        playlist.setCurrentIndex(1);
        // Taken before writing, so the saved timestamp must be at least this value.
        long before = System.currentTimeMillis();
        new PlaylistFile(playlist).writeFile(RuntimeEnvironment.getApplication(), "test.json");
        PlaylistFile file = new PlaylistFile();
        file.readFile(RuntimeEnvironment.getApplication(), "test.json");
        Playlist read = file.createPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(file.timestamp >= before);
        // The playlist reads back with its order and current index intact, and its tracks keep the
        // ASSET type.
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(TrackType.ASSET, read.getItem(0).getType());
    }

    /**
     * Runs one manager intent on a fresh instance and returns the final segment of the last
     * broadcast action. The greedy .*\. removes everything up to the last dot, leaving for example
     * PLAYLIST_LOADED.
     */
    private static String managerBroadcast(String action, String extraName, Object extra) {
        android.content.Intent intent = new android.content.Intent(
                "com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.action." + action);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "manager.json");
        if (extraName != null) {
            // The cast means only Long extras are supported, so the max-age value must be passed
            // as a Long.
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra." + extraName, (Long) extra);
        }
        org.robolectric.Robolectric.buildService(Audio63296_PlaylistManager.class).create().get().onHandleIntent(intent);
        java.util.List<android.content.Intent> sent = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replaceFirst(".*\\.", "");
    }

    @Test
    public void managerLoadsOnlyAFreshSavedPlaylist() {
        // With no file yet, the load is refused and the status is NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", managerBroadcast("LOAD", null, null));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio63296_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        Audio63296_PlaylistManager.setCurrentPlaylist(album("Audio63296/list", "a"));
        assertEquals("PLAYLIST_SAVED", managerBroadcast("SAVE", null, null));
        // Cleared so the LOAD below must bring the track back from the file.
        Audio63296_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 60000 ms is checked against a file that was just written.
        assertEquals("PLAYLIST_LOADED", managerBroadcast("LOAD", "MAX_AGE_MILLISECS", 60000L));
        assertEquals("a", Audio63296_PlaylistManager.getCurrentPlaylist().getUri(0));

        // Two minutes later, a 1 ms max age makes the file too old: the load is refused and the
        // status becomes STALE.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(2));
        assertEquals("PLAYLIST_NOT_LOADED", managerBroadcast("LOAD", "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Audio63296_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        // 999 ms rounds down to 0 seconds, and 61000 gives 1:01. Hours appear only from one hour
        // up: 3605000 is 1 h, 0 min, 5 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
