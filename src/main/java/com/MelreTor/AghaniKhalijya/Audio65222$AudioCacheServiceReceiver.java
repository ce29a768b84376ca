package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receiver for cache service broadcasts. onReceive draws the activity's list again.
 */
public class Audio65222$AudioCacheServiceReceiver extends BroadcastReceiver
{
   Audio65222 activity;

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // A track cached or uncached changes its row, so the list is drawn again.
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null)
      {
         adapter.notifyDataSetChanged();
      }
   }

}
