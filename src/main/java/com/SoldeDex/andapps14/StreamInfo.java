package com.SoldeDex.andapps14;

/**
 * A live stream's status as its server's status page reports it: listeners, bitrate, whether the
 * stream is up, and the song now playing.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;

    /** Non-zero while the stream is online. */
    public int status;

    public int peakListeners;

    public int maxListeners;

    public int uniqueListeners;

    /** In kbit/s. */
    public int bitrate;

    private String songTitle = "";

    /**
     * The marker for "no stream info"; callers compare against it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a SHOUTcast status page (7.html), whose text is
     * {@code currentlisteners,status,peak,max,unique,bitrate,songtitle}; the title may hold
     * commas. Null when the page is not of that form.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped and at most seven parts are split off. So
        // "<body>12,1,40,100,30,128,Song, Part 2</body>" gives the title "Song, Part 2".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not a status page.
        if (parts.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = parts[6].trim();
        return info;
    }
}
