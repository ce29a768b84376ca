/*
 * Restores the given ScrollView to the stored vertical offset trackInfoScrollY, always at
 * horizontal position 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	final Audio63325 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Audio63325 audio63325, ScrollView scrollview) {
		activity = audio63325;
		scrollView = scrollview;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
