package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling stops fetchTask with interruption and clears the info state. Nothing happens when no
 * task exists.
 */
final class PrimaryCancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63293 audio;

    PrimaryCancelTaskListener(Audio63293 audio5) {
        this.audio = audio5;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Audio63293 audio5 = this.audio;
        if (audio5.fetchTask != null) {
            audio5.fetchTask.cancel(true);
            Audio63293.clearInfoTask(audio5);
            Audio63293.clearInfoItem(audio5);
            audio5.removeDialog(3);
        }
    }
}
