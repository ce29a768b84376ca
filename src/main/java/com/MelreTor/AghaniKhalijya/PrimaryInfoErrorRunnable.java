/*
 * Drops the owner's loading dialog and shows a toast saying track info could not be fetched,
 * leaving every info field unchanged.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class PrimaryInfoErrorRunnable implements Runnable {
    final Audio63293 audio;

    PrimaryInfoErrorRunnable(Audio63293 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
