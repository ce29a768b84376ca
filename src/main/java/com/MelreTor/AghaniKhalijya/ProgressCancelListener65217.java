/*
 * Audio65217's cancel handler for its progress dialog. It resets the task and item fields directly
 * instead of through helper methods.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running info task and forgets its item.
 * Without a task this does nothing.
 */
final class ProgressCancelListener65217 implements DialogInterface.OnCancelListener {

    final Audio65217 activity;

    ProgressCancelListener65217(Audio65217 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            // These are the same two fields that StreamInfoListener clears after a result, so both
            // paths leave the screen in the same idle state.
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
        }
    }
}
