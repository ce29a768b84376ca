/*
 * The failure path for Audio65222. It keeps a reference to that screen, and because run() changes
 * dialogs and shows a toast, it must be run on the main thread.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the failure message as a long toast.
 */
final class NullItemPoster implements Runnable {

    final Audio65222 activity;

    NullItemPoster(Audio65222 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
