/*
 * Forwards user drags on a seek bar to the player. When a playback service is attached, it seeks
 * only if this player's playlist is the one playing, and updates the elapsed-time label either
 * way.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class AudioSeekListener2 implements SeekBar.OnSeekBarChangeListener {

    private final Audio63369 player;

    AudioSeekListener2(Audio63369 p) {
        player = p;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made from code rather than by touch are ignored.
        if (fromUser && player.audioService != null) {
            if (player.isPlayingThisPlaylist()) {
                player.audioService.seekTo(progress);
            }
            player.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
