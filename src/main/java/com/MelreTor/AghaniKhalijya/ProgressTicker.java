/*
 * Repeats a task on a fixed 500 ms cycle until it is stopped.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.Handler;

/**
 * Runs its task every half second while blinking is on; a screen's task toggles the elapsed
 * time so that it blinks while playback is paused.
 */
public class ProgressTicker {
    private static final long INTERVAL_MS = 500;
    /**
     * Handler() binds to the Looper of the thread that constructs it, so the ticker must be built
     * on the main thread for its task to touch views.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after task.run keeps the cycle alive; stopBlinking breaks it by removing
            // this pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressTicker(Runnable task) {
        this.task = task;
    }

    public void startBlinking() {
        // Removing first means repeated starts never leave two cycles running. The first tick
        // comes 500 ms later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
