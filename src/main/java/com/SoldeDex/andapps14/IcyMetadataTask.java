package com.SoldeDex.andapps14;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an episode from its URL, or of a local file from
 * its path or file: URI.
 */
public class IcyMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public IcyMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // URLs go through the overload that takes a header map, here empty; the other
                // overloads expect a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                // file: URIs are turned into a path, with percent-escapes decoded.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after TrackInfo is built, on both success and failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
