/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast4522ErrorRunnable implements Runnable {
	
	final Podcast4522 outer;
	
	Podcast4522ErrorRunnable(Podcast4522 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
