/*
 * When the loading dialog is cancelled, interrupts the owner's pending info fetch, clears its task
 * and item, and removes that dialog. It does nothing if no fetch task is pending.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class SecondaryCancelTaskListener implements android.content.DialogInterface.OnCancelListener {

    final Audio63296 audio;

    SecondaryCancelTaskListener(Audio63296 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.fetchTask != null)
        {
            audio.fetchTask.cancel(true);
            Audio63296.clearInfoTask(audio);
            Audio63296.clearInfoItem(audio);
            audio.removeDialog(3);
        }
    }
}
