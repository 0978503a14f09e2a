/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message, leaving
 * track-info fields untouched.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast38833ErrorRunnable implements Runnable
{
	final Podcast38833 podcast;

	Podcast38833ErrorRunnable(Podcast38833 activity)
	{
		this.podcast = activity;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
