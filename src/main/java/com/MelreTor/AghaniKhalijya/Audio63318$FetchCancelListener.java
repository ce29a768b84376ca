/*
 * On cancel the listener stops the task, clears the stored task and item through the activity's
 * static helpers, and removes dialog 3.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Stops Audio63318's running info fetch when its progress dialog is cancelled. Without a task
 * nothing happens.
 */
final class Audio63318$FetchCancelListener implements DialogInterface.OnCancelListener {
    final Audio63318 activity;

    Audio63318$FetchCancelListener(Audio63318 audio63318) {
        activity = audio63318;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            // The task is cancelled before its reference is cleared, because clearing first would
            // lose the handle needed to stop it.
            Audio63318.clearInfoTask(activity);
            Audio63318.clearInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
