/*
 * Scrolls the given scroll view back to the saved vertical offset trackInfoScrollY, at horizontal
 * position 0.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	ScrollToPositionTask(Audio63364 a, ScrollView v) { audio = a; scrollView = v; }
	
	@Override
	public void run() {
    	scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
	
	final Audio63364 audio;
	final ScrollView scrollView;
}
