/*
 * When the dialog is cancelled, this cancels the Audio63359 activity's trackInfoTask with
 * interruption allowed. It then clears the scroll position and task and removes dialog 3. With no
 * task, nothing is done.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio63359 activity;

    TaskCancelListener2 (final Audio63359 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onCancel (final DialogInterface di) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.clearTrackInfoScrollPosition();
            this.activity.clearTrackTask();
            this.activity.removeDialog(3);
        }
        return;
    }

}
