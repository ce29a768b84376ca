/*
 * On dialog cancel, a running info task is cancelled with interruption, its task and item
 * references are cleared, and dialog 3 is removed; without a task nothing happens.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {

    private final Audio63371 activity;

    CancelTaskListener2(Audio63371 a) {
        activity = a;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio63371.clearInfoTask(activity);
            Audio63371.clearInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
