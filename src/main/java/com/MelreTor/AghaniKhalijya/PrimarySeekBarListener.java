package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class PrimarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63293 audio;

    PrimarySeekBarListener(Audio63293 audio5) {
        this.audio = audio5;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Audio63293 audio5 = this.audio;
        // Only user drags act. Programmatic setProgress calls pass fromUser false, so timer
        // updates never cause a seek.
        if (fromUser && audio5.audioService != null) {
            if (audio5.isPlayingPlaylist()) {
                audio5.audioService.seekTo(progress);
            }
            // The time label follows the thumb even when isPlayingPlaylist() is false and no seek
            // is sent.
            audio5.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
