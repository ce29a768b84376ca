/*
 * Gives screens a track(Activity) call whose body is empty, so calling it records nothing and
 * changes no state.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

/**
 * Stand-in for the analytics service's screen tracking, which is not part of this build: nothing
 * is recorded.
 */
public final class LifecycleTracker {

    static void track(Activity activity) {
    }
}
