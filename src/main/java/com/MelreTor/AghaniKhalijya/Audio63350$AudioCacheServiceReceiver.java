package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * The broadcast receiver for the audio file cache service.
 *
 */
public class Audio63350$AudioCacheServiceReceiver extends BroadcastReceiver
{
  // The parent activity for this receiver.
  Audio63350 activity;

  /**
   * A track cached or uncached changes its row, so the activity's list is drawn again.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    if (adapter != null)
    {
      adapter.notifyDataSetChanged();
    }
  }
}
