/*
 * Turns playback broadcasts from the audio service into updates of the owning activity's controls:
 * play and pause buttons, seek bar, elapsed time and title. Every action is ignored unless the
 * activity's own playlist is the one the service holds, so a service busy with another list leaves
 * this screen alone. The receiver reads and writes the activity's package-private fields directly,
 * such as seekBar, currentTimeView, progressHandler, statusText and audioService. It null-checks
 * each one, because onStop clears seekBar and the title view and the activity looks its views up
 * lazily.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63318$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63318 activity;

    /**
     * The activity is fixed at construction. onStart creates and registers one receiver per start,
     * and onStop unregisters it and drops the reference.
     */
    public Audio63318$AudioServiceReceiver(final Audio63318 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // This check runs once for every action. When isPlayingCurrentPlaylist is false, nothing
        // below runs, not even the adapter refresh at the end of the state branch.
        if (this.activity.isPlayingCurrentPlaylist()) {
            if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
                intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
                // name.
                switch (PlaybackState.valueOf(stringExtra)) {
                    // Preparing first shows the service's now-playing text, so the title matches
                    // the track being loaded before the buttons and time are reset.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        // Preparing and Playing show the pause button and stop the blinking of the
                        // elapsed time. Preparing also resets the position to zero.
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressHandler != null && this.activity.currentTimeView != null) {
                            this.activity.progressHandler.stopBlinking();
                            this.activity.currentTimeView.setVisibility(0);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped may arrive after onStop cleared the seekBar field, so the view
                        // is looked up again before its progress is reset to zero.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressHandler != null && this.activity.currentTimeView != null) {
                            this.activity.progressHandler.stopBlinking();
                            this.activity.currentTimeView.setVisibility(0);
                        }
                        // On stop the title is blanked, except when it already shows the no-track
                        // text, which is kept.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressHandler != null && this.activity.currentTimeView != null) {
                            this.activity.progressHandler.stopBlinking();
                            this.activity.currentTimeView.setVisibility(0);
                        }
                        break;
                    // Paused leaves the seek bar and the elapsed time where they are and starts
                    // the blinking of the elapsed time.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressHandler != null) {
                            this.activity.progressHandler.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows, including a state that matches no case
                // above.
                BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position goes both to the bar and, formatted by TimeFormatter, to the
                    // elapsed time label. Nothing changes when the bar has not been found.
                    final int intExtra = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(intExtra);
                    this.activity.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is replaced
                // with "" when the service is stopped and the title is not the no-track string,
                // which matches the Stopped case. For example, "Song" arriving while stopped, with
                // the title showing "Song", leaves the title blank.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(trackTitle);
            }
            else if (!"com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)
                    && "com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED matches no branch and has no
                // effect. A missing message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
