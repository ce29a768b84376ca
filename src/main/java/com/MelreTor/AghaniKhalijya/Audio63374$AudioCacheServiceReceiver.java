package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Draws the activity's list again on every cache broadcast.
 */
public class Audio63374$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63374 activity;
    
    @Override public void onReceive(Context context, Intent intent)
    {
        // A track cached or uncached changes its row, so the list is drawn again.
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
