/*
 * Mirrors the audio service's broadcasts in the activity's player controls, but only while the
 * service holds the activity's own playlist; broadcasts arriving while any other playlist, or
 * none, is loaded change nothing. A state change updates the title, the play and pause buttons,
 * the seek bar, the current time and its blink. It then redraws the list rows so each row can show
 * the new state. Position broadcasts move the seek bar and time text, text broadcasts set the
 * title, and error broadcasts show their message in the title.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63374$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views, service reference and helpers every branch works through; it is
     * fixed for the receiver's life.
     */
    final Audio63374 activity;
    
    public Audio63374$AudioServiceReceiver(Audio63374 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override public void onReceive(Context context, Intent intent)
    {
        // Set only by a state change, so the rows are redrawn once at the end rather than inside
        // each case.
        boolean refreshList = false;
        String action = intent.getAction();
        // isPlayingCurrentPlaylist needs a bound service whose playlist isSamePlaylist as the
        // activity's, so with no service bound every broadcast is dropped here.
        if(this.activity.isPlayingCurrentPlaylist())
        {
            if("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
                intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name throws IllegalArgumentException; neither is caught in this method.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // A track is starting, so the title is taken from the service, Pause is shown,
                    // the time stops blinking, and progress restarts at 0 and 0:00.
                    case Preparing:
                    {
                        if(this.activity.audioService != null)
                        {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        Audio63374.updatePlayPauseButtonsOf(this.activity, true);
                        Audio63374.startPositionTicker(this.activity);
                        if(this.activity.seekBar != null)
                        {
                            this.activity.seekBar.setProgress(0);
                        }
                        Audio63374.setCurrentTimeTextOf(this.activity, "0:00");
                        break;
                    }
                    // updateSeekBar reads max, position and both times from the service and posts
                    // the one-second seek updater while it plays.
                    case Playing:
                    {
                        this.activity.updateSeekBar();
                        Audio63374.updatePlayPauseButtonsOf(this.activity, true);
                        Audio63374.startPositionTicker(this.activity);
                        break;
                    }
                    // Paused shows Play and makes the current time blink through
                    // stopPositionTicker.
                    case Paused:
                    {
                        Audio63374.updatePlayPauseButtonsOf(this.activity, false);
                        Audio63374.stopPositionTicker(this.activity);
                        break;
                    }
                    // Progress goes back to 0 and 0:00 and Play is shown. The title is blanked
                    // unless it is null or already shows the no_track text, so an idle label stays
                    // on screen.
                    case Stopped:
                    {
                        Audio63374.resetSeekBar(this.activity);
                        Audio63374.updatePlayPauseButtonsOf(this.activity, false);
                        Audio63374.startPositionTicker(this.activity);
                        if((this.activity.statusText != null) && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                        {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                refreshList = true;
            }
            else if("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action))
            {
                if(this.activity.seekBar != null)
                {
                    // A missing extra reads as 0; the value uses the same scale as the seek bar's
                    // max, which updateSeekBar takes from getDuration.
                    int position = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    Audio63374.setCurrentTimeTextOf(this.activity, Audio63374.formatTime(position));
                }
            }
            else if("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track text. A non-empty text that arrives
                // while the service is Stopped becomes empty, unless the title is null or already
                // shows no_track, in which case the new text is kept.
                if((text == null) || (text.length() == 0))
                {
                    text = this.activity.getString(R.string.no_track);
                }
                else if((this.activity.audioService != null) && (this.activity.audioService.getState() == PlaybackState.Stopped))
                {
                    if((this.activity.statusText != null) && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                this.activity.setTrackTitle(text);
            }
            else if("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if(message != null)
                {
                    this.activity.setTrackTitle(message);
                }
            }
        }
        // Only the STATE_CHANGED branch sets the flag; position, text and error broadcasts redraw
        // nothing in the list.
        if(refreshList)
        {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
