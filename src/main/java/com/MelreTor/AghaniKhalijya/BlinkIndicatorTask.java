/*
 * Each run flips the current-time view between visible and invisible, using pendingRestore as the
 * phase flag, so repeated posting makes it blink.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
	// instance fields
	final Audio63354 activity;

	// constructors
	BlinkIndicatorTask(Audio63354 activity) {
		this.activity = activity;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.pendingRestore) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Inverted after each run, so the next run shows the opposite state.
			activity.pendingRestore = !activity.pendingRestore;
		}
	}
}
