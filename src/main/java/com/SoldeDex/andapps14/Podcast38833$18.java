package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast38833$18 implements Runnable
{
	final Podcast38833 this$0;

	Podcast38833$18(Podcast38833 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast so the failure message is not left behind a dialog
		// that is still open.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
