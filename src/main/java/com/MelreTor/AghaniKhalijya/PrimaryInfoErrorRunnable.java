package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast (duration 1).
 */
final class PrimaryInfoErrorRunnable implements Runnable {
    final Audio63293 audio;

    PrimaryInfoErrorRunnable(Audio63293 audio5) {
        this.audio = audio5;
    }

    @Override
    public final void run() {
        Audio63293 audio5 = this.audio;
        audio5.removeDialog(3);
        Toast.makeText(audio5, R.string.unable_to_get_track_info, 1).show();
    }
}
