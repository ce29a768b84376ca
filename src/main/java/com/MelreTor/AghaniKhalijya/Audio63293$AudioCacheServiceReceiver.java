/*
 * Redraws the album list on every cache broadcast, and reaches the screen through the activity
 * field that onStart assigns right after construction and before registering. The intent is never
 * read, so loaded, downloaded and deleted broadcasts are all handled the same way.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver tied to an Audio63293 activity through its package-visible activity field;
 * it draws the activity's list again when the audio cache changes.
 */
public class Audio63293$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    /** The enclosing activity */
    Audio63293 activity;
   
    /**
     * Called when a new Intent is being broadcast
     *
     * @param context the context for the broadcast
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // activity must be set before registration; with a null field the next line throws.
        Audio63293 activity = this.activity;
        // A track cached or uncached changes its row, so the list is drawn again.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
