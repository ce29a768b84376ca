/*
 * Sends user seek-bar drags to the audio service as seeks and updates the shown time. Changes made
 * by code are skipped. The seek itself is sent only while the owner plays its own playlist, yet
 * the time label still tracks the drag.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SecondarySeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final Audio63296 audio;

    SecondarySeekBarListener(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // flag is false for progress set by code, which keeps playback updates of the bar from
        // turning into seeks.
        if(flag && audio.audioService != null)
        {
            if(audio.isPlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTime(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
