/*
 * Works out once whether home-as-up applies: true when the string is anything but "none" or the
 * activity has an action bar.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;

public final class HomeUpChecker {
	private boolean homeUpChecked;
	private boolean homeUpEnabled;

	public HomeUpChecker() {
	}

	public final boolean shouldUseHomeAsUp(Activity activity, String s) {
		// After the first call, the stored answer is returned no matter which activity or string
		// is passed.
		if (!homeUpChecked) {
			StringBuilder stringbuilder = (new StringBuilder()).append("shouldUseHomeAsUp called from ").append(activity);
			homeUpEnabled = !"none".equals(s) || ActionBarHelper.getActionBar(activity) != null;
			homeUpChecked = true;
		} 
		return homeUpEnabled;
	}
}
