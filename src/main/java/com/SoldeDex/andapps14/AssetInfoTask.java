/*
 * Reads an asset audio file's tags: doInBackground points a MediaMetadataRetriever at the asset's
 * slice of its file and builds a TrackInfo from it, and onPostExecute hands that result to the
 * callback.
 */
package com.SoldeDex.andapps14;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file packed in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a larger file, so the offset and length pick out
            // just this track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The callback then receives null.
            return null;
        } finally {
            // Runs on success and failure alike, so the descriptor is always closed.
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
