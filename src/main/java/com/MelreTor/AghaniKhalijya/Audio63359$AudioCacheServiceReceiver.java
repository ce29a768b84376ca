package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Cache broadcast receiver; each intent draws the activity's list again.
 */
public class Audio63359$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63359 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A track cached or uncached changes its row, so the list is drawn again.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
