/*
 * Turns the audio service's broadcasts into updates of the playlist screen, but only while the
 * service is playing this screen's own playlist; broadcasts about any other playlist are dropped.
 * State changes reset or resume the seek bar, elapsed-time text, play/pause buttons and the
 * blinking of the elapsed time, then redraw the list rows. Position, now-playing text and error
 * broadcasts each update a single view. It reads and writes the activity's package-private fields
 * directly, and several of those views may still be null, so each use is guarded.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63369$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Fixed at construction; onStart creates and registers this receiver and onStop unregisters
     * it, so callbacks only arrive while the activity is started.
     */
    final Audio63369 activity;
    
    public Audio63369$AudioServiceReceiver(Audio63369 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Every action, including errors, is ignored unless the service's playlist is the screen's
        // playlist.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
                intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw, so the sender must put a
                // PlaybackState name there.
                switch (PlaybackState.valueOf(value)) {
                // A new track is starting: show its title, show the pause button, stop the
                // blinking and start the position from zero.
                case Preparing: 
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());

                    activity.updatePlayPauseButtons(true);
                    if (activity.progressUpdater != null && activity.timeCurrentView != null) {
                        activity.progressUpdater.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped: {
                    // The cached seek bar may have been cleared by onStop, so it is looked up
                    // again before being reset.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressUpdater != null &&
                        activity.timeCurrentView != null) {
                        activity.progressUpdater.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when some text other than the no-track message is
                    // shown, so that message stays visible after a stop.
                    if (activity.statusText == null ||
                        activity.statusText.equals(activity.getString(R.string.no_track))) {
                    } else {
                        activity.setTrackTitle("");
                    }
                }
                break;
                case Paused: {
                    // Shows the play button, and the elapsed time starts blinking to mark the
                    // pause.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater.startBlinking();
                    }
                }
                break;
                case Playing: {
                    // Sets the bar's maximum and position from the service and, while playing,
                    // schedules the next progress tick.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressUpdater != null && activity.timeCurrentView != null) {
                        activity.progressUpdater.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the current track's row shows the
                // new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra counts as position 0, which also shows as 0:00.
                    int seekPosition = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = null;
                
                value = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. A real text is replaced by an empty
                // one when the service is stopped and the screen already shows some other title,
                // so a stopped player keeps a blank title.
                if (value == null || value.length() == 0) {
                    value = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && 
                        activity.audioService.getState() == PlaybackState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                value = "";
                    }
                activity.setTrackTitle(value);
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }            
        }

    }
}
