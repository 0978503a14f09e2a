package com.SoldeDex.andapps14;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with the one that is current, and how to go on from it.
 * Made only by PlaylistBuilder and PlaylistFileStore. Shared by reference between a screen, its
 * playlist manager and the audio service, so it keeps identity equality.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** When a playlist with feeds is expanded: only when the screen asks for it. */
    public enum ExpansionMode {
        MANUAL
    }

    /** Why next() is called: the user asked for it. */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * One generator is shared by every playlist, and only next() draws from it.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String language;
    /** Asset sub-folder of the asset tracks, or null. */
    public String folder;
    public String sourceExt;
    /** Position in the current track, in milliseconds. */
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Full class name of the episode screen that shows this playlist's tracks. */
    public String detailActivityClassName;
    /** A part of that class name; never null, so episode screens can test it with contains(). */
    public String classNameFragment;

    private final List<AudioItem> items;
    /**
     * Always -1, meaning no current track, or a valid index into items.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items, int currentIndex) {
        this.items = items;
        // An index out of range falls back to the first track, or to -1 when there are no tracks.
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /**
     * True when the arrays name a feed, which must be fetched (by the playlist manager) before
     * the playlist has its tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);

        // Walks only as far as the shorter array. An unknown type name throws
        // IllegalArgumentException from valueOf, and a feed entry with an empty file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Playlists need no static set-up; callers call this before comparing playlists. */
    public static void ensureInitialized() {
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** The current index, -1 when the playlist is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, asking about index -1 while no track is current would answer true.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The location of the track at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track, or to a random other one when shuffling. Past the last track it
     * starts again only when repeating all tracks. Returns whether the current track changed.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();

        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Draws among the other size - 1 tracks and steps over the current one, so shuffling
            // never repeats it. With size 5 and current 2, a draw of 0..3 maps to 0, 1, 3 or 4.
            // With no current track, every index can be drawn.
            int index = random.nextInt(currentIndex < 0 ? size : size - 1);
            currentIndex = (currentIndex >= 0 && index >= currentIndex) ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            currentIndex = 0;
        } else {
            // Past the end with no repeat, the index stays where it was.
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; before the first one it goes to the last only when repeating
     * all tracks. Returns whether the current track changed.
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * True when other is this playlist, perhaps a newer copy of it: the same id. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Makes playlists: from the four parallel resource arrays of a screen (files, titles,
     * descriptions, track types), fetching each feed entry's episodes over HTTP. The playlist
     * managers run addTracks on their worker thread and may cancel it from the main thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 30000;

        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String language;
        public String folder;
        public String sourceExt;
        public int position;
        public int currentIndex;
        public ExpansionMode expansionMode = ExpansionMode.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
        public String detailActivityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The main thread reads pending, running and cancelled, so they are volatile. failed and
         * items are not, so build must run on the thread that ran addTracks, or after it.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /** A builder for a screen, which sets the id and the rest itself. */
        public PlaylistBuilder(Context context) {
        }

        /** A builder for the playlist manager, which expands the playlist with this id. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(trackTypesRes));
        }

        /**
         * Adds one track per entry; a feed entry adds the feed's episodes instead, and when a
         * feed cannot be fetched or read, build() gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // running is set before pending is cleared, so a watcher never sees both flags false
            // while the work starts.
            running = true;
            pending = false;
            try {
                // Cancellation is checked between entries, and a feed being read also checks it
                // between parser events. The arrays are indexed together, so each must be at least
                // as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);

                    if (type == AudioItem.TrackType.FEED) {
                        // A failed feed does not stop the loop. The remaining entries are still
                        // added, but build() will give null.
                        if (!addFeed(files[i], titles[i])) {
                            failed = true;
                        }
                    } else {
                        // Non-feed entries carry no artist, album, date or duration.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null,
                                null, 0, type));
                    }
                }
            } finally {
                // Cleared even when valueOf or an array index throws.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be expanded. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // A copy, so tracks added to this builder later do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items), currentIndex);
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.folder = folder;
            playlist.sourceExt = sourceExt;
            playlist.position = position;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.state = state;
            playlist.detailActivityClassName = detailActivityClassName;
            // The id starts with the screen's name ("Podcast1956/..."), whose episode screen is
            // "Podcast1956_Episode"; an expanded playlist knows only its id.
            int slash = id == null ? -1 : id.indexOf('/');
            // Example: id "Podcast1956/feed" gives "Podcast1956_". With no slash, or one at the
            // start, the class name is used, and String.valueOf turns a null name into "null" so
            // the fragment stays non-null.
            playlist.classNameFragment = slash > 0
                    ? id.substring(0, slash) + "_" : String.valueOf(detailActivityClassName);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until addTracks starts. */
        public boolean isPending() {
            return pending;
        }

        /** True while addTracks works. */
        public boolean isRunning() {
            return running;
        }

        /**
         * Fetches the RSS feed at url and adds an item for each episode with an enclosure.
         * Returns false when the feed cannot be fetched or read.
         */
        private boolean addFeed(String url, String album) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);

                // Any status but 200 counts as a failed feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    // Episodes read before a parse error stay in items, even though false is
                    // returned.
                    readFeed(in, album);
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) {
                    // Released on success, on failure and on early return.
                    connection.disconnect();
                }
            }
        }

        private void readFeed(InputStream in, String album)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Tags keep their prefix, as in "itunes:duration".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);

            boolean inItem = false;
            String uri = null;
            String itemTitle = null;
            String itemDescription = null;
            String date = null;
            String artist = null;
            int duration = 0;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                    && !cancelled; event = parser.next()) {
                // getName is null for text events; the equals calls below are written to tolerate
                // that.
                String name = parser.getName();

                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    // Every item starts from empty fields, so an episode never keeps a value from
                    // the one before it.
                    uri = itemTitle = itemDescription = date = artist = null;
                    duration = 0;
                } else if (event == XmlPullParser.START_TAG && inItem) {
                    if ("enclosure".equals(name)) {
                        uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        // nextText leaves the parser on the element's end tag, which the loop then
                        // steps past.
                        itemTitle = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        date = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        artist = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        duration = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an enclosure url is dropped.
                    if (uri != null) {
                        items.add(new AudioItem(uri, itemTitle, itemDescription, artist, album,
                                date, duration, AudioItem.TrackType.REMOTE));
                    }
                }
            }
        }

        /** Seconds from "H:MM:SS", "M:SS" or "S"; 0 when it is none of these. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Example: "1:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723. Fractions are cut off, so
                // "90.5" gives 90. An empty text fails to parse and gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist as a JSON file in the app's files directory, with the time it was saved. The
     * playlist managers load (open, then readPlaylist) and save on their worker thread, and may
     * set state to CANCELLED from the main thread.
     */
    public static class PlaylistFileStore {

        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the main thread may set CANCELLED while a load or save runs on the
         * worker thread.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by a successful open and read by readPlaylist.
         */
        private JSONObject json;

        /** A store to load a playlist with. */
        public PlaylistFileStore() {
            this(null);
        }

        /** A store to save playlist with. */
        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. Throws FileNotFoundException when there is no such
         * file, and IOException when it cannot be read or is not a playlist file.
         */
        public void open(Context context, String filename) throws IOException {
            // A store cancelled before loading starts keeps its CANCELLED state and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops as soon as cancellation is seen; read returns -1 at the end of the
                // file.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // On cancel, the state stays CANCELLED and json stays unset.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails here, so the state becomes FAILED instead of
                // LOADED.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so callers handle only IOException.
                // FileNotFoundException is itself an IOException and passes through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the file that open read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Requires a successful open.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(text(o, "uri"), text(o, "title"),
                            text(o, "description"), text(o, "artist"), text(o, "album"),
                            text(o, "date"), o.getInt("duration"),
                            AudioItem.TrackType.valueOf(o.getString("type"))));
                }
                // A saved index out of range falls back as in the constructor.
                Playlist p = new Playlist(items, json.getInt("currentIndex"));
                p.id = text(json, "id");
                p.title = text(json, "title");
                p.author = text(json, "author");
                p.description = text(json, "description");
                p.imageUrl = text(json, "imageUrl");
                p.link = text(json, "link");
                p.category = text(json, "category");
                p.language = text(json, "language");
                p.folder = text(json, "folder");
                p.sourceExt = text(json, "sourceExt");
                p.position = json.getInt("position");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                p.detailActivityClassName = text(json, "detailActivityClassName");
                p.classNameFragment = text(json, "classNameFragment");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the time now, to the file. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("date", item.date)
                            .put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                // The stamp is taken before writing and is kept even if writing fails.
                timestamp = System.currentTimeMillis();
                // put with a null value leaves the key out, which text() reads back as null.
                JSONObject o = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("author", p.author)
                        .put("description", p.description)
                        .put("imageUrl", p.imageUrl)
                        .put("link", p.link)
                        .put("category", p.category)
                        .put("language", p.language)
                        .put("folder", p.folder)
                        .put("sourceExt", p.sourceExt)
                        .put("position", p.position)
                        .put("currentIndex", p.currentIndex)
                        .put("repeatMode", p.repeatMode.name())
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("state", p.state.name())
                        .put("detailActivityClassName", p.detailActivityClassName)
                        .put("classNameFragment", p.classNameFragment)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A missing (null) value is left out of the file and reads back as null. */
        private static String text(JSONObject o, String name) {
            // isNull is also true for a missing key; optString alone would give "" instead of
            // null.
            return o.isNull(name) ? null : o.optString(name);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
