/*
 * Applies user drags on the activity's seek bar. With a playback service present, it seeks only
 * when the activity's playlist is the one playing, and it updates the elapsed-time label either
 * way. Changes made from code are ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final Audio63371 activity;

    PlayerSeekListener(Audio63371 a) {
        activity = a;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            Audio63371.setCurrentTime(activity, Audio63371.formatTime(progress));
        }
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
