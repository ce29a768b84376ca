/*
 * Flips the current-time view between visible and invisible on each run, and does nothing while
 * the view is null.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

final class ButtonBlinkTask implements Runnable {
	ButtonBlinkTask(Audio63364 a) { audio = a; }
	
	@Override
	public void run() {
		if (audio.currentTimeView != null) {
			if (audio.pendingRestore) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			// Flipping the flag makes the next run undo what this run did.
			audio.pendingRestore = !audio.pendingRestore;
		}
	}
	
	final Audio63364 audio;
}
