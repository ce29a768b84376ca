/*
 * Runs when Audio63296 binds to AudioService and decides which playlist both sides use. It stores
 * the service, sets serviceBound, and refreshes the seek bar and blink state. It then adopts or
 * hands over the playlist, applies any pending sync, and updates the indicators last. Nothing is
 * reconciled while Audio63296 holds no playlist.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the bound playback service and reconciles its playlist with the one kept here.
 */
final class AudioServiceConnection63296 implements ServiceConnection {

    final Audio63296 audio;

    AudioServiceConnection63296(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is expected to be a ServiceBinder wrapping the AudioService.
        com.MelreTor.AghaniKhalijya.AudioService audioservice = (com.MelreTor.AghaniKhalijya.AudioService)((ServiceBinder)ibinder).getService();
        audio.audioService = audioservice;
        audio.serviceBound = true;
        // The seek bar is refreshed as soon as the service reference is set.
        audio.refreshSeekBar();
        com.MelreTor.AghaniKhalijya.Audio63296.isDebugEnabled();
        // Blinking starts at once when the service is already paused.
        if(audio.audioService.getState() == com.MelreTor.AghaniKhalijya.PlaybackState.Paused)
            Audio63296.startBlinking(audio);
        if(audio.playlist != null && audio.audioService != null) {
            Playlist playlist1 = audio.audioService.getPlaylist();
            // A non-empty service playlist with the same tracks replaces ours, so the list adapter
            // shows the service's object. A different non-empty playlist is left alone. An empty
            // or null one is given ours.
            if(playlist1 != null && playlist1.size() != 0) {
                if(audio.playlist.hasSameTracks(playlist1)) {
                    audio.playlist = playlist1;
                    // The adopted playlist takes the service's playback state before Audio63296's
                    // playlist mode is pushed to the service.
                    audio.audioService.refresh();
                    audio.audioService.setPlaylistMode(audio.getPlaylistMode());
                    audio.getPlaylistMode();
                    PlaylistAdapter playlistadapter2 = (PlaylistAdapter)audio.getListAdapter();
                    if(playlistadapter2 != null)
                        playlistadapter2.setPlaylist(playlist1);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                // With auto-play set, this refresh may start the current track of the playlist
                // just handed over.
                audio.audioService.refresh();
                audio.audioService.setPlaylistMode(audio.getPlaylistMode());
            }
            audio.getPlaylistMode();
            // A pending sync is applied only after the playlists are reconciled, and then the list
            // view is reloaded.
            if(audio.pendingSync) {
                Audio63296.playFirstTrack(audio);
                // Cleared after use, so each pending request syncs only once.
                Audio63296.clearPendingSync(audio);
            }
        }
        // The playback UI is updated even when no playlist is held.
        Audio63296.updateIndicators(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared. audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
