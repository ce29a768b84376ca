/*
 * Turns user drags of the Audio63359 activity's seek bar into seeks on its AudioService. Progress
 * changes made by code are ignored through the fromUser flag. Touch start and stop need no
 * handling.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekBarChangeListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio63359 activity;

    SeekBarChangeListener2 (final Audio63359 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onProgressChanged (final SeekBar seekBar,
      final int progress,
      final boolean fromUser) {
        if (fromUser) {
            if (this.activity.audioService != null) {
                // Only seek when the playlist is playing.
                if (this.activity.isPlayingPlaylist()) {
                    this.activity.audioService.seekTo(progress);
                }
                // The time text follows the drag even when isPlayingPlaylist is false and no seek
                // is made.
                this.activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }
        return;
    }

    @Override
    public final void onStartTrackingTouch (final SeekBar seekBar) {
        return;
    }

    @Override
    public final void onStopTrackingTouch (final SeekBar seekBar) {
        return;
    }

}
