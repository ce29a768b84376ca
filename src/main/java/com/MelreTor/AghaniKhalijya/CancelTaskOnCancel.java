/*
 * When the dialog is cancelled, interrupts any running track-info lookup, refreshes and resets the
 * track-info state, and removes dialog 3. With no task set, cancelling does nothing.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio63375 activity;

    CancelTaskOnCancel(Audio63375 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio63375.updateTrackInfoView(activity);
            Audio63375.resetTrackInfoState(activity);
            activity.removeDialog(3);
        }
    }
}
