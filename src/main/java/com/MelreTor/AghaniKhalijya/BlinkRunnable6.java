/*
 * Each run toggles the current-time view between visible (0) and invisible (4) and flips
 * pendingSeek, so consecutive runs alternate. It does nothing when the view is null.
 */
package com.MelreTor.AghaniKhalijya;

final class BlinkRunnable6 implements Runnable {
	final Audio63374 activity;
	
    BlinkRunnable6(Audio63374 audio63374) {
    	activity = audio63374;
	}

	public final void run() {
        if(activity.currentTimeView != null) {
            if(activity.pendingSeek)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            activity.pendingSeek = !activity.pendingSeek;
        }
    }
}
