/*
 * Audio65222's seek-bar handler. User drags update the time label and, when this screen's playlist
 * is playing, the playback position; code-driven progress and touch events are ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Reacts only to user changes, so progress set by the update timer never triggers a seek.
 */
final class SeekBarListener65222 implements SeekBar.OnSeekBarChangeListener {

    final Audio65222 activity;

    SeekBarListener65222(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress value goes to seekTo unchanged, in the same unit that SeekRunnable writes
        // into the bar.
        if (fromUser && activity.audioService != null) {
            if (activity.hasPlayingCurrentPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
