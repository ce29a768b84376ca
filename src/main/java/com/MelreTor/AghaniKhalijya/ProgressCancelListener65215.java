/*
 * Cancel listener that Audio65215 attaches to its progress dialog. It stops the background info
 * task and leaves the activity's static helpers to undo what that task set up.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running info task and resets the info
 * state. Without a task this does nothing.
 */
final class ProgressCancelListener65215 implements DialogInterface.OnCancelListener {
    final Audio65215 activity;

    ProgressCancelListener65215(Audio65215 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            // Passing true allows the running thread to be interrupted, and AsyncTask then calls
            // onCancelled instead of delivering the task's result.
            activity.trackInfoTask.cancel(true);
            Audio65215.updateTrackInfoView(activity);
            Audio65215.resetTrackInfoState(activity);
            // removeDialog rather than dismiss, so dialog 3 is built from scratch on its next
            // showDialog.
            activity.removeDialog(3);
        }
    }
}
