/*
 * Turns user drags on Audio63367's seek bar into service seeks and updated time text. Changes made
 * in code (fromUser false) are ignored, as are touch start and stop.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {

    final Audio63367 activity;

    SeekBarListener3(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // The service is asked to seek only while isPlayingPlaylist is true, but the time text
            // follows the drag either way.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }

            Audio63367.showCurrentTime(activity, Audio63367.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
