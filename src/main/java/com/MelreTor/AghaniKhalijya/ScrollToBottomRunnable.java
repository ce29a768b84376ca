/*
 * Reads the offset from Audio63339 when it runs. Posting it lets the ScrollView finish layout, so
 * the restored offset is not clamped.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls Audio63339's track-info view to its saved vertical offset.
 */
final class ScrollToBottomRunnable implements Runnable {
	final Audio63339 activity;
	final ScrollView scrollView;

	ScrollToBottomRunnable(Audio63339 audio63339, ScrollView scrollview) {
		activity = audio63339;
		scrollView = scrollview;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
