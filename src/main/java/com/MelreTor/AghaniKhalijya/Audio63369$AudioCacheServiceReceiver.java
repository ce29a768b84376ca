package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Holds an activity reference; each broadcast draws the activity's list again.
 */
public class Audio63369$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63369 activity;
    
    @Override
	public void onReceive(Context context, Intent intent)
	{
		Audio63369 activity = this.activity;
		// A track cached or uncached changes its row, so the list is drawn again.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
