/*
 * Keeps the player controls of an Audio63371 activity in step with the audio service. Each
 * broadcast is matched by its action name, and only while the activity reports that its own
 * playlist is playing. State changes set the play buttons, the blinking elapsed-time display, the
 * seek bar and the title, and then redraw the list. Position updates move the seek bar and the
 * time text, while text and error broadcasts set the title. The receiver writes straight into the
 * activity's package-visible fields and calls its helpers, so each view field is checked for null
 * before use.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls of an Audio63371 activity from audio service broadcasts. The
 * activity registers it in onStart and unregisters it in onStop.
 */
public class Audio63371$AudioServiceReceiver extends BroadcastReceiver {
    
    /** The enclosing activity */
    final Audio63371 activity;

    /**
     * The activity is fixed at construction, and every update reads and writes its fields.
     */
    public Audio63371$AudioServiceReceiver (Audio63371 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called when a new Intent is being broadcast
     *
     * @param context the context for the broadcast
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Every broadcast is ignored unless the service is playing this activity's playlist.
        if (activity.isPlayingPlaylist()) {
            if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
                // Update the state of the UI
                String playerState = intent.getStringExtra(
                        "com.MelreTor.AghaniKhalijya.extra.STATE");
                intent.getIntExtra(
                        "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                // A missing STATE extra throws NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(playerState);
                // Each case sets the play buttons: true for Preparing and Playing, false for
                // Paused and Stopped. Any other state skips the switch and only leads to the list
                // redraw below.
                switch (state) {
                    // Preparing already shows the pause button and resets the bar and elapsed time
                    // to 0:00.
                    case Preparing:
                        // Without a bound service the title keeps its previous text.
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        
                        activity.updatePlayButtons(true);
                        // Start the timer
                        if (activity.progressTimer != null && activity.timeCurrent != null) {
                            // Stopping the blink and forcing the time view visible undoes what
                            // Paused started, so the elapsed time shows steadily again.
                            activity.progressTimer.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Initialize
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;
                    
                    case Playing:
                        // Unlike Preparing and Stopped, Playing does not reset the bar to 0; it
                        // only calls updateSeekBar.
                        activity.updateSeekBar();
                        activity.updatePlayButtons(true);
                        // Start the timer
                        if (activity.progressTimer != null && activity.timeCurrent != null) {
                            activity.progressTimer.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                    
                    // Paused leaves the seek bar and the time text where they were; the blinking
                    // is the only sign of the pause.
                    case Paused:
                        activity.updatePlayButtons(false);
                        // Stop the timer
                        if (activity.progressTimer != null)
                            activity.progressTimer.startBlinking();
                        
                        break;
                    
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (activity.seekBar == null) {
                            // If the layout has no such view, findViewById returns null, so the
                            // reset below is skipped while the time text is still set to 0:00.
                            activity.seekBar = (SeekBar)
                                    activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        // Start the timer
                        if (activity.progressTimer != null && activity.timeCurrent != null) {
                            activity.progressTimer.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless the title is the no_track text.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    
                    default:
                        break;
                }
                
                // The list is redrawn after every state change so the rows follow the player.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra gives 0, which moves the bar back to its
                    // start.
                    int pos = intent.getIntExtra(
                            "com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
                    
                    activity.seekBar.setProgress(pos);
                    // The time text comes from the same pos as the bar, so after a position
                    // broadcast the two always agree.
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text
                String title =
                        intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, matching the Stopped case above.
                if (title != null && title.length() != 0) {
                    // For example, with the service Stopped and statusText showing an earlier
                    // title, an incoming title is replaced by an empty string. If statusText
                    // already equals no_track or is null, the incoming title is shown instead.
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {

                        title = "";
                    }
                } else
                    title = activity.getString(R.string.no_track);
                
                activity.setTrackTitle(title);
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
                // The message replaces the title and stays there until a later state or text
                // broadcast overwrites it.
                String message = intent.getStringExtra(
                        "com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                
                // A null error message leaves the title unchanged.
                if (message != null)
                    activity.setTrackTitle(message);
            }
        }
    }
}
