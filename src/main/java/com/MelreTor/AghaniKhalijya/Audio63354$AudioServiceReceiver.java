/*
 * Turns the audio service's playback broadcasts into changes to the activity's seek bar, time
 * labels, play and pause buttons, track title and list rows. Each broadcast is ignored unless the
 * service holds the activity's own playlist, so a service playing some other list leaves this
 * screen alone. The receiver reads and writes the activity's package-private fields directly. A
 * view the activity has not looked up yet, or has cleared in onStop, is either looked up here or
 * skipped.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63354$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once at construction. onStart registers the receiver and onStop unregisters it, so it
     * only runs while the activity is started.
     */
    final Audio63354 activity;

    public Audio63354$AudioServiceReceiver(Audio63354 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistPlaying is also false while the service or the activity's playlist is still
        // null, so broadcasts that arrive before binding or loading change nothing.
        if (activity.isPlaylistPlaying() == true) {
            if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
                int playerType = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                // The extra must hold an exact constant name: a missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state) {
                case Playing:
                    // Update the seek bar with the new track length.
                    activity.updateSeekBar();
                    // isPlaylistPlaying was already checked above, so passing true here hides the
                    // play button and shows pause.
                    activity.updatePlayButtons(true);
                    if (activity.progressTicker != null && activity.currentTimeView != null) {
                        // Stopping the blink and then forcing the label visible ends a paused
                        // blink with the time showing.
                        activity.progressTicker.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayButtons(false);
                    if (activity.progressTicker != null) {
                        activity.progressTicker.startBlinking();
                    }
                    break;
                case Stopped:
                    // onStop clears seekBar, so it may need looking up again before it can be
                    // reset.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayButtons(false);
                    if (activity.progressTicker != null && activity.currentTimeView != null) {
                        activity.progressTicker.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A title that already reads as the no-track text is kept; any other title is
                    // blanked.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Remove track title when player stops.
                        activity.setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Show the current track title.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayButtons(true);
                    if (activity.progressTicker != null && activity.currentTimeView != null) {
                        activity.progressTicker.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Progress and elapsed time restart at zero while the next track is being
                    // prepared.
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Runs after every state, including unlisted ones, so the rows pick up the new
                // playback state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
                // Update track position display and progress indicator.
                if (activity.seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which updateSeekBar
                    // sets from the service duration. A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update display with new track title.
                String trackTitle = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
                // Example: the service is Stopped and the title shows Song A. A broadcast carrying
                // Song B then sets the title to an empty string. An empty or missing text shows
                // the no-track string instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                    // Remove track title when player stops.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                activity.setTrackTitle(trackTitle);
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
                // A message replaces the title; a missing message leaves the title as it was.
                String msg = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                if (msg != null) {
                    activity.setTrackTitle(msg);
                }
            }
        }
    }

}
