package com.MelreTor.AghaniKhalijya;

import android.widget.SeekBar;

final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio63375 activity;

    SeekListener2(Audio63375 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here; progress set from code fires this callback too and must not
        // trigger a seek.
        if (fromUser && activity.audioService != null) {
            // Only allow seeking if current playlist is active
            if (activity.isCurrentPlaylistActive()) {
                activity.audioService.seekTo(progress);
            }
            // Update current time display even when seeking in inactive playlist
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
