/*
 * When the dialog is cancelled, this cancels the Audio63362 activity's pendingTask with
 * interruption allowed. It then clears the scroll position and task and removes dialog 3. With no
 * pending task, nothing is done.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class RemoteTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio63362 activity;

    RemoteTaskCancelListener (final Audio63362 activity_param) {
        this.activity = activity_param;
    }

    @Override
    public final void onCancel(final DialogInterface di) {
        if (this.activity.pendingTask != null) {
            this.activity.pendingTask.cancel(true);
            this.activity.clearTrackInfoScrollPosition();
            this.activity.clearTrackTask();
            this.activity.removeDialog(3);
        }
        return;
    }

}
