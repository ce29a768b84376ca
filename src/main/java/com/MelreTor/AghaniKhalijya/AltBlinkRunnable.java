/*
 * Each run toggles the current-time view between visible (0) and invisible (4) and flips
 * handlerEnabled, so consecutive runs alternate. It does nothing when the view is null.
 */
package com.MelreTor.AghaniKhalijya;

final class AltBlinkRunnable implements Runnable {
	final Audio63375 activity;
	
    AltBlinkRunnable(Audio63375 audio63375) {
    	activity = audio63375;
	}

	public final void run() {
        if(activity.currentTimeView != null) {
            if(activity.handlerEnabled)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            activity.handlerEnabled = !activity.handlerEnabled;
        }
    }
}
