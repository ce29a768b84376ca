/*
 * Reacts to the playlist manager's load, expand, save and error broadcasts by installing the
 * manager's current playlist in the activity. A loaded or expanded list takes the repeat and
 * shuffle modes saved in the activity's preferences, is synced with the audio service and replaces
 * the adapter's data. A failed load starts an expansion. A finished expansion or an expansion
 * error takes the refresh spinner away.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63318$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63318 activity;

    public Audio63318$PlaylistManagerReceiver(final Audio63318 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // b is computed before activity.playlist is replaced, so it compares the service's
            // list with the list the activity showed before this load. It is true when the service
            // exists and either holds no list or holds the same list.
            boolean b = true;
            if (this.activity.audioService == null
                    || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                b = false;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode shuffleMode = this.activity.getShuffleMode();
            // A null current playlist leaves the activity's list, icons and service untouched.
            final Playlist currentPlaylist = Audio63318_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.activity.playlist = currentPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                // Only the loaded branch writes the list back through the manager and redraws the
                // seek bar; the expanded branch skips both.
                this.activity.savePlaylist();
                // syncServicePlaylist has already handed the list to the service when one is
                // bound. This second hand-over and refresh runs only when b is true.
                if (b) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // A paused service that plays this list makes the elapsed time blink again after
                // updateSeekBar has redrawn it.
                if (this.activity.audioService != null && this.activity.isPlayingCurrentPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
                    if (this.activity.progressHandler != null) {
                        this.activity.progressHandler.startBlinking();
                    }
                }
            }
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt by expansion, which answers later with
            // PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean b2 = true;
            if (this.activity.audioService == null
                    || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                b2 = false;
            }
            final RepeatMode repeatMode2 = this.activity.getRepeatMode();
            final PlaylistMode shuffleMode2 = this.activity.getShuffleMode();
            final Playlist currentPlaylist2 = Audio63318_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist2 != null) {
                this.activity.playlist = currentPlaylist2;
                this.activity.playlist.setRepeatMode(repeatMode2);
                this.activity.playlist.setPlaylistMode(shuffleMode2);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                if (b2) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager returned no current playlist.
            this.activity.hideRefreshProgress();
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        }
        else if ("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
            if (stringExtra != null) {
                // PlaylistStatus.valueOf throws on a status that is not a constant name. Statuses
                // other than ERROR_EXPANDING are ignored.
                switch (PlaylistStatus.valueOf(stringExtra)) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
