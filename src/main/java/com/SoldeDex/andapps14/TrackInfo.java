package com.SoldeDex.andapps14;

import android.media.MediaMetadataRetriever;

/**
 * The tags embedded in an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {

    public String title;

    public String artist;

    public String album;

    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // Each tag is read on its own, so a file may have some tags and lack others. The retriever
        // is not released here.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
