/*
 * Each run shows timeCurrent (VISIBLE, 0) or hides it (INVISIBLE, 4) based on activity.seeking,
 * then flips that flag so the next run does the opposite.
 */
package com.MelreTor.AghaniKhalijya;

final class ProgressBlinkRunnableAlt implements Runnable {
	final Audio63339 activity;

	ProgressBlinkRunnableAlt(Audio63339 audio63339) {
		activity = audio63339;
	}

	@Override
	public final void run() {
		// With no time view, the flag is left unchanged as well.
		if (activity.timeCurrent != null) {
			int visibility;
			if (activity.seeking)
				visibility = 0;
			else
				visibility = 4;
			activity.timeCurrent.setVisibility(visibility);
			Audio63339 audio63339 = activity;
			boolean nextSeeking;
			if (!activity.seeking)
				nextSeeking = true;
			else
				nextSeeking = false;
			audio63339.seeking = nextSeeking;
		}
	}
}
