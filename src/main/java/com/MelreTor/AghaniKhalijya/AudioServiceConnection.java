/*
 * Binds the Audio63293 screen to AudioService. On connection it stores the service, marks it
 * bound, syncs the playlist between the screen and the service, and refreshes the indicators. On
 * disconnection it only clears the bound flag and leaves the service reference in place.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
        implements ServiceConnection {
    final Audio63293 activity;

    AudioServiceConnection(Audio63293 audio) {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.audioServiceBound = true;
        activity.onAudioServiceReady();
        Audio63293.isDebugEnabled();
        // A paused service starts the blinking indicator on the screen.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio63293.startBlinking(activity);
        }
        // If the service has no playlist or an empty one, the screen's playlist is pushed into it.
        // If both hold the same tracks, the screen adopts the service's instance and the list
        // adapter is pointed at it. With different tracks, neither side changes.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService service = activity.audioService;
                service.setPlaylistMode(activity.getPlaylistMode());
            } else if (activity.playlist.hasSameTracks(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refresh();
                AudioService service = activity.audioService;
                service.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            activity.getPlaylistMode();
            if (activity.resumeOnConnect) {
                Audio63293.playFirstTrack(activity);
                Audio63293.clearPendingSync(activity);
            }
        }
        Audio63293.updateIndicators(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.audioServiceBound = false;
    }
}
