/*
 * Wraps one startActivity call so it can be handed around and run later. The activity and intent
 * are fixed at construction, and the same intent is started on every run.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity when run. ActivityTracker runs it once no ad is in the way.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
