/*
 * Each run shows the current-time view (VISIBLE, 0) or hides it (INVISIBLE, 4) based on
 * activity.visible, then flips that flag so the next run does the opposite.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressBlinkRunnable implements Runnable {
	final Audio63325 activity;

	ProgressBlinkRunnable(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void run() {
		// With no time view, the flag is left unchanged as well.
		if (activity.currentTimeView != null) {
			int visibility;
			if (activity.visible)
				visibility = 0;
			else
				visibility = 4;
			activity.currentTimeView.setVisibility(visibility);
			Audio63325 audio63325 = activity;
			boolean nextVisible;
			if (!activity.visible)
				nextVisible = true;
			else
				nextVisible = false;
			audio63325.visible = nextVisible;
		}
	}
}
