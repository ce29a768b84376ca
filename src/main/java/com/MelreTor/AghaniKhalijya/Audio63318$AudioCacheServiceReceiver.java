package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receiver holding a reference to the owning Audio63318 activity; it draws the activity's list
 * again when the audio cache changes.
 */
public class Audio63318$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63318 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63318 temp = this.activity;
        // A track cached or uncached changes its row, so the list is drawn again.
        BaseAdapter adapter = (BaseAdapter) temp.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
