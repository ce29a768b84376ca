/*
 * Audio65215's seek-bar handler. It seeks the service only for its own playing playlist, and it
 * updates the time text through the activity's static setter while the user drags.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Reacts only to user changes, so progress set by the update timer never triggers a seek.
 */
final class SeekBarListener65215 implements SeekBar.OnSeekBarChangeListener {
    final Audio65215 activity;

    SeekBarListener65215(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // For another playlist the thumb still moves and shows a time, but playback is
            // untouched.
            if (activity.hasPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            Audio65215.setCurrentTimeText(activity, TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
