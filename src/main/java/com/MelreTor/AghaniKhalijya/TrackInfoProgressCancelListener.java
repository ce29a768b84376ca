/*
 * Cancel handler for Audio65222's progress dialog, 3, which undoes a pending track-info fetch.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running info task and forgets its item.
 * Without a task this does nothing.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio65222 activity;

    TrackInfoProgressCancelListener(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.pendingLoad != null) {
            activity.pendingLoad.cancel(true);
            // Clearing pendingLoad and trackInfoItem after the cancel leaves no fetch recorded, so
            // a second cancel finds null and does nothing.
            activity.pendingLoad = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
