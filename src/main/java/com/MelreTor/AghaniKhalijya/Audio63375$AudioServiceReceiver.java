/*
 * Mirrors the playback service's broadcasts in the activity's controls. STATE_CHANGED parses a
 * state name and then resets or refreshes the seek bar, the elapsed time, the play/pause buttons
 * and the blinking of the elapsed time, and redraws the list. POSITION_CHANGED moves the seek bar
 * and the time text, and NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. The receiver
 * works directly on the activity's package-private fields and methods. It does nothing unless the
 * activity's playlist is the album the service is playing.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Audio63375.onStart registers it with a filter for the five actions tested in onReceive, and
 * onStop unregisters it.
 */
public class Audio63375$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every branch dereferences this without a null check, so it must be set for as long as the
     * receiver is registered.
     */
    final Audio63375 activity;
    
    public Audio63375$AudioServiceReceiver(Audio63375 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PlaybackState playbackState = null;
        BaseAdapter adapter = null;
        // isCurrentPlaylistActive is false when audioService or the activity's playlist is null,
        // so those cases also end here, before any view is touched.
        boolean playlistsMatch = activity.isCurrentPlaylistActive();
        if (!playlistsMatch) {
            return;
        }
        String errorMessage = null;
        String nowPlayingText = null;
        String stateString = null;
        int seekPosition = 0;
        if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
            stateString =
                intent.getStringExtra(
                    "com.MelreTor.AghaniKhalijya.extra.STATE");
            intent.getIntExtra(
                "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
                0);
            // Enum.valueOf throws NullPointerException when the STATE extra is missing and
            // IllegalArgumentException for a name that is not a PlaybackState constant, so the
            // sender must always include a valid name.
            playbackState = PlaybackState.valueOf(stateString);
            switch (playbackState) {
                case Stopped:
                    {
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset to 0.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) 
                                activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        // Passing false shows the play button and hides pause, whatever the
                        // service reports.
                        activity.updatePlayPauseButtons(false);
                        // The time view is made VISIBLE again after stopBlinking, so it does not
                        // stay hidden. Both steps run only when the view and progressUpdater both
                        // exist.
                        if (activity.currentTimeView != null) {
                            if (activity.progressUpdater != null) {
                                activity.progressUpdater.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player keeps a no_track message but drops a stale track name.
                        // Example: statusText "Song" becomes "", while statusText equal to
                        // no_track is left as it is.
                        if (activity.statusText != null) {
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                    }
                    break;
                case Preparing:
                    {
                        // The service's now-playing text is shown as soon as preparation begins.
                        // Elapsed time and seek position go back to 0:00 for the new track.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.currentTimeView != null) {
                            if (activity.progressUpdater != null) {
                                activity.progressUpdater.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                    }
                    break;
                case Playing:
                    {
                        // updateSeekBar reads the duration and position from the service, sets the
                        // total time and re-arms seekUpdater while the service plays.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.currentTimeView != null) {
                            if (activity.progressUpdater != null) {
                                activity.progressUpdater.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                // Paused makes progressUpdater blink, where the other states stop the blinking.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater.startBlinking();
                    }
                    break;
                default:
                    break;
            }
            // The list rows are redrawn after every state change, including states that match no
            // case.
            adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
            // Unlike Stopped, this branch does no lookup, so a position that arrives while seekBar
            // is null is dropped until updateSeekBar sets the field again.
            if (activity.seekBar != null) {
                seekPosition = intent.getIntExtra(
                    "com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION",
                    0);
                // The position uses the same unit as the seek bar's maximum, which updateSeekBar
                // takes from audioService.getDuration().
                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
        } else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            nowPlayingText =
                intent.getStringExtra(
                    "com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service's state is Stopped, non-empty text is
            // blanked unless the title already reads no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);                    
            } else {
                if (activity.audioService != null
                    && activity.audioService.getState() == PlaybackState.Stopped) {
                    if (activity.statusText != null) {
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
            }
            activity.setTrackTitle(nowPlayingText);
        } else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
            errorMessage =
                intent.getStringExtra(
                    "com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
            // A null message leaves the current title unchanged.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
}
