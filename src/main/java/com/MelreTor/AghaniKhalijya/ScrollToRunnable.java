/*
 * Restores the track-info ScrollView's vertical position from the activity's trackInfoScrollY,
 * with the horizontal offset fixed at 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
	final Audio63350 activity;
	final ScrollView scrollView;

	ScrollToRunnable(Audio63350 audio63350, ScrollView scrollview) {
		activity = audio63350;
		scrollView = scrollview;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
