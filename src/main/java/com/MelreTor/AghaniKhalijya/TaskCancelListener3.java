/*
 * When the dialog is cancelled, this cancels Audio63367's fetch task with interruption, clears the
 * task and the track being fetched, and removes dialog 3. It does nothing when no task is set.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class TaskCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio63367 activity;

    TaskCancelListener3(Audio63367 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.fetchTask != null) {
            activity.fetchTask.cancel(true);
            Audio63367.clearFetchTask(activity);
            Audio63367.clearTrackBeingFetched(activity);
            activity.removeDialog(3);
        }
    }
}
