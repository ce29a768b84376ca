/*
 * When the dialog is cancelled while fetchTask exists, it cancels that task with true, clears the
 * info task and item, and removes dialog 3; with no fetchTask nothing happens.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio63313 activity;

    TaskCancelListener(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.fetchTask != null) {
            activity.fetchTask.cancel(true);
            Audio63313.clearInfoTask(activity);
            Audio63313.clearInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
