package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

/**
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY. The offset is read when the
 * runnable runs, not when it is constructed.
 */
final class ScrollToPositionRunnable5 implements Runnable {
	final Audio63374 activity;
	final ScrollView view;
	
	ScrollToPositionRunnable5(Audio63374 audio63374, ScrollView scrollview) {
		activity = audio63374;
		view = scrollview;
	}

	public final void run() {
		view.scrollTo(0, activity.trackInfoScrollY);
	}
}
