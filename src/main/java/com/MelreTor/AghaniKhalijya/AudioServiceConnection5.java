/*
 * Connects the Audio63362 activity to its AudioService. On connect it stores the service, sets the
 * connected flag, refreshes the seek bar and indicators, and reconciles the activity's playlist
 * with the service's playlist. If the service has a non-empty playlist with the same tracks, the
 * activity and adapter switch to the service's instance. If the service has no playlist, it is
 * handed the activity's playlist. Disconnect only clears the connected flag.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {

    final Audio63362 activity;

    AudioServiceConnection5 (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onServiceConnected (final ComponentName name,
      final IBinder service) {
            Playlist temp;
        // The binder is cast to ServiceBinder, so this connection works only with a service whose
        // binder is of that type.
        this.activity.audioService = (AudioService)((ServiceBinder)
          service).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();

        Audio63362.isFirstRunDone();

        // A service found paused starts the blinking display right away.
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            Audio63362.startBlinking(this.activity);
        }

        // audioService was just set from the binder, so this check fails only if getService
        // returned null.
        if ((this.activity.playlist != null) &&
          (this.activity.audioService != null)) {
            // Check if the playlist changed.
            temp =
              this.activity.audioService.getPlaylist();
            if ((temp != null) &&
              (temp.size() != 0)) {
                // A service playlist with the same tracks replaces ours, so both share one
                // instance. A different playlist is left alone.
                if (this.activity.playlist.hasSameTracks(temp)) {
                    this.activity.playlist = temp;
                    this.activity.audioService.refresh();
                    this.activity.audioService.setPlaylistMode(
                      this.activity.getPlaylistMode());
                    // Update the list in case it changed.
                    this.activity.getPlaylistMode();
                    PlaylistAdapter adapter =
                      (PlaylistAdapter)this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
            }
            else {
                // The service has no playlist yet, so hand it ours.
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setPlaylistMode(
                  this.activity.getPlaylistMode());
            }
            
            this.activity.getPlaylistMode();

            // The pending sync runs only after the playlist has been reconciled, so playFirstTrack
            // sees the playlist as settled above; clearPendingSync follows it.
            if (this.activity.pendingSync) {
                Audio63362.playFirstTrack(this.activity);
                Audio63362.clearPendingSync(this.activity);
            }
        }
        
        // Indicators are updated on every connect, even when the activity has no playlist.
        Audio63362.updateIndicators(this.activity);
    }

    @Override
    public final void onServiceDisconnected (final ComponentName name) {
        this.activity.serviceConnected = false;
    }

}
