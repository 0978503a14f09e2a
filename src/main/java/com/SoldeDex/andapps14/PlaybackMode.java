package com.SoldeDex.andapps14;

/**
 * How an episode screen plays a remote episode: streamed from its URL, or downloaded first and
 * played from the file. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    /**
     * The preference holds these names, so a renamed constant no longer matches a value already
     * stored.
     */
    STREAM,
    DOWNLOAD
}
