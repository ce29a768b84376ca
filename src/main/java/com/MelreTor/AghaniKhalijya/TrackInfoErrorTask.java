/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio63364 a) { audio = a; }
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
       				   R.string.unable_to_get_track_info,
       				   Toast.LENGTH_LONG)
       		 .show();
	}
	
	final Audio63364 audio;
}
