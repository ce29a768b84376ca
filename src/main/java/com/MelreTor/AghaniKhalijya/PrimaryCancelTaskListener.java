/*
 * When the loading dialog is cancelled, interrupts the pending track-info fetch, clears the
 * owner's pending task and item, and drops that dialog. Nothing happens when no fetch is pending.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class PrimaryCancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63293 audio;

    PrimaryCancelTaskListener(Audio63293 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.fetchTask != null) {
            audio.fetchTask.cancel(true);
            Audio63293.clearInfoTask(audio);
            Audio63293.clearInfoItem(audio);
            audio.removeDialog(3);
        }
    }
}
