/*
 * Seek-bar handler for Audio63343. Drags update the time label through Audio63343's static
 * formatter and setter, and seek the service when this screen's playlist is playing; both touch
 * callbacks do nothing.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

/**
 * Handles seek-bar changes for Audio63343.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    private final Audio63343 activity;

    SeekListener(Audio63343 a) {
        activity = a;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only user drags act here; progress set by code is ignored.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a bound service the drag is ignored entirely.
        if (fromUser && activity.audioService != null) {
            // Seeks the service only when it plays this playlist, but the time label always
            // follows the drag.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            Audio63343.setCurrentTime(activity, Audio63343.formatTime(progress));
        }
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
