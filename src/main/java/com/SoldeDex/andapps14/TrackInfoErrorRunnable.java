/*
 * Removes dialog 3 from Podcast1962, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast1962 podcast;
	
	TrackInfoErrorRunnable(Podcast1962 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
