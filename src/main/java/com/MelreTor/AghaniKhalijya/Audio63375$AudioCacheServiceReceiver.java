package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives cache service broadcasts; each one draws the activity's list again.
 */
public class Audio63375$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63375 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63375 activity = this.activity;
        // A track cached or uncached changes its row, so the list is drawn again.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
