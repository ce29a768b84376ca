/*
 * Restores the track-info scroll view to the saved vertical offset, trackInfoScrollY, with
 * horizontal offset 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
	// instance fields
	final Audio63354 activity;
	final ScrollView scrollView;

	// constructors
	ScrollToPosition(Audio63354 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	// implementation of the Runnable interface
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
