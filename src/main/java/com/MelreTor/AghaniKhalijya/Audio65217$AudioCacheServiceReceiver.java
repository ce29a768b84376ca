package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver tied to an Audio65217 activity through its audio field; it draws the
 * activity's list again when the audio cache changes.
 */
public class Audio65217$AudioCacheServiceReceiver 
extends BroadcastReceiver {
	Audio65217 audio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio65217 audio = this.audio;
		// A track cached or uncached changes its row, so the list is drawn again.
		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
