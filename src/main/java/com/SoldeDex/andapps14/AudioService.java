package com.SoldeDex.andapps14;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the playback issue (issue 5) brings the real audio service: only the state
 * enum that playlists carry. Replace this file with issue 5's AudioService when merging.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
