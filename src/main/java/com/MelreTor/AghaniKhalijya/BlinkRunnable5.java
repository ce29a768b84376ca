/*
 * Each run flips timeCurrent between visible (0) and invisible (4) and inverts dirty, so repeated
 * runs alternate; it does nothing while timeCurrent is null.
 */
package com.MelreTor.AghaniKhalijya;

final class BlinkRunnable5 implements Runnable {

    private final Audio63371 activity;

    BlinkRunnable5(Audio63371 a) {
        activity = a;
    }

    public final void run() {
        boolean valid = activity.timeCurrent != null;
        if (valid) {
            if (activity.dirty) {
                activity.timeCurrent.setVisibility(0);
            } else {
                activity.timeCurrent.setVisibility(4);
            }
            activity.dirty = activity.dirty ? false : true;
        }
    }
}
