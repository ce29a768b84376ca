/*
 * When the dialog is cancelled, this cancels Audio63369's trackInfoTask with interruption, hides
 * the refresh progress, resets track info and removes dialog 3. If trackInfoTask is null, none of
 * this happens.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class TaskCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63369 activity;

    TaskCancelListenerB(Audio63369 audio) {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio63369.hideRefreshProgress(activity);
            Audio63369.resetTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
