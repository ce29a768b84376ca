/*
 * Each run flips the current-time view between visible and invisible, using resultPending as the
 * phase flag, so repeated posting makes it blink.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class SecondaryBlinkIndicatorTask implements Runnable {
	// instance fields
	final Audio63359 activity;

	// constructors
	SecondaryBlinkIndicatorTask(Audio63359 activity) {
		this.activity = activity;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.resultPending) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Inverted after each run, so the next run shows the opposite state.
			activity.resultPending = !activity.resultPending;
		}
	}
}
