/*
 * Resets showingTrackInfo to false when any button of the dialog it listens to is clicked; the
 * button index is ignored.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    final Audio63313 activity;

    DialogDismissClickListener(Audio63313 audio63313) {
        activity = audio63313;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.showingTrackInfo = false;
    }
}
