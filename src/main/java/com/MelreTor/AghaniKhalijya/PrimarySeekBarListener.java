/*
 * Turns user drags of the seek bar into seeks on the audio service and keeps the shown time in
 * step. Progress set by code is ignored. A seek is sent only while the owner plays its own
 * playlist, but the time label follows the drag either way.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class PrimarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63293 audio;

    PrimarySeekBarListener(Audio63293 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is false for progress set in code, so playback updates of the bar never become
        // seeks.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
