/*
 * Handles changes on the progress seek bar; the touch start and stop callbacks need no action.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63313 activity;

    ProgressSeekBarListener(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user changes act. The service seeks only while the activity plays its playlist, but
        // the time label follows the thumb either way.
        if (z && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(i);
            }
            activity.setCurrentTime(TimeFormatter.format(i));
        }
    }
}
