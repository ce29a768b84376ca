/*
 * Only onProgressChanged acts. The touch start and stop callbacks are empty, so seeking happens at
 * every progress step of a drag rather than once on release.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Seeks Audio63318's playback when the user drags the seek bar; progress set by code is ignored.
 */
final class Audio63318$SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63318 activity;

    Audio63318$SeekBarListener(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a service reference, a drag moves only the bar itself, and the time text is left
        // unchanged.
        if (fromUser && activity.audioService != null) {
            // The service seeks only when it plays this list; the time follows the drag anyway.
            if (activity.isPlayingCurrentPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
