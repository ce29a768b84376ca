package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver that draws its owner's list again on every cache intent.
 */
public class Audio63362$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63362 owner;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A track cached or uncached changes its row, so the list is drawn again.
		BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();

		if (adapter != null) {

			adapter.notifyDataSetChanged();

		}

	}
	
}
