/*
 * Removes the owner's loading dialog and shows a toast that track info is unavailable; the info
 * fields keep their previous values.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class SecondaryInfoErrorRunnable implements Runnable {

    final Audio63296 audio;

    SecondaryInfoErrorRunnable(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
