/*
 * Cancel handler for Audio63343's progress dialog. It interrupts the background lookup and clears
 * the lookup state, so a later request starts fresh.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Stops the running info lookup of Audio63343 when its progress dialog is cancelled.
 */
final class ProgressCancelListener63343 implements DialogInterface.OnCancelListener {

    private final Audio63343 activity;

    ProgressCancelListener63343(Audio63343 a) {
        activity = a;
    }

    public final void onCancel(DialogInterface dialog) {
        // Without a task nothing is done.
        if (activity.loadTask != null) {
            // cancel(true) lets AsyncTask interrupt the worker thread, and clearing the task
            // afterwards lets the next lookup see that no task is running.
            activity.loadTask.cancel(true);
            Audio63343.clearLoadTask(activity);
            Audio63343.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
