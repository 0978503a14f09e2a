package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the podcasts' host, which cannot be had here: a small HTTP server on this machine.
 * For each podcast it holds a few episode files (short WAV tones it makes itself) and serves an
 * RSS feed built from them at /podcast{N}/feed.xml, and each file, with its length, at
 * /podcast{N}/{file}, and an HTML page at /index.html (the kind of answer a download refuses).
 * It also plays one live stream, an endless tone, at /live/stream, with a SHOUTcast-style status
 * page at /7.html computed from its own state: the listeners are its open stream connections.
 *
 * Run: java podcasthost.PodcastHost [port]   (default 8765, or -Dpodcast.host.port)
 */
public class PodcastHost {

    public static final int DEFAULT_PORT = 8765;
    public static final String[] PODCASTS = {"1956", "1960", "1961", "1962", "38831", "38832", "38833", "38834", "4522"};
    public static final int EPISODES = 3;
    public static final String LIVE_STREAM = "/live/stream";
    public static final String LIVE_STATUS = "/7.html";
    public static final String LIVE_TITLE = "Live tone 440 Hz";
    public static final int LIVE_MAX_LISTENERS = 32;
    /** 8000 samples a second, 8 bits each. */
    public static final int LIVE_BITRATE = 64;

    private static PodcastHost running;

    private final int port;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();
    private HttpServer server;
    /** Open stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public PodcastHost(int port) {
        this.port = port;
        for (String podcast : PODCASTS) {
            List<Episode> episodes = episodes(podcast);
            for (Episode episode : episodes) {
                put("/podcast" + podcast + "/" + episode.file, wav(episode.seconds, 220 * episode.number), "audio/x-wav");
            }
            put("/podcast" + podcast + "/feed.xml", feed(podcast, episodes).getBytes(StandardCharsets.UTF_8), "application/rss+xml; charset=utf-8");
        }
        put("/index.html", "<html><body>Podcasts</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    public static int port() {
        return Integer.getInteger("podcast.host.port", DEFAULT_PORT);
    }

    /**
     * Starts the host on the configured port, once per process. While another process serves the
     * same podcasts on that port, that one is used, and the port is tried again on the next call.
     */
    public static synchronized void ensureRunning() throws IOException {
        if (running == null) {
            PodcastHost host = new PodcastHost(port());
            try {
                host.start();
                running = host;
            } catch (BindException e) {
                try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port())) {
                    // Served by the other process.
                } catch (IOException gone) {
                    ensureRunning();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : port();
        new PodcastHost(port).start();
        System.out.println("Podcast host on port " + port);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "podcast-host");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** The episodes a podcast holds: the same for every run. */
    public static List<Episode> episodes(String podcast) {
        List<Episode> list = new ArrayList<>();
        for (int i = 1; i <= EPISODES; i++) {
            list.add(new Episode(podcast, i));
        }
        return list;
    }

    public static class Episode {
        public final int number;
        public final String file;
        public final String title;
        public final String description;
        public final int seconds;
        public final Date published;

        Episode(String podcast, int number) {
            this.number = number;
            this.file = "episode" + number + ".wav";
            this.title = "Podcast " + podcast + " episode " + number;
            this.description = "Episode " + number + " of podcast " + podcast + ".";
            this.seconds = 1 + number;
            // A day apart, the newest first in the feed.
            this.published = new Date(1700000000000L + number * 86400000L);
        }
    }

    private void put(String path, byte[] body, String type) {
        files.put(path, body);
        types.put(path, type);
    }

    private String feed(String podcast, List<Episode> episodes) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
           .append("<title>Podcast ").append(podcast).append("</title>\n")
           .append("<link>").append(url("/podcast" + podcast + "/")).append("</link>\n")
           .append("<description>Episodes of podcast ").append(podcast).append("</description>\n");
        for (int i = episodes.size() - 1; i >= 0; i--) {
            Episode e = episodes.get(i);
            String fileUrl = url("/podcast" + podcast + "/" + e.file);
            xml.append("<item>\n")
               .append("<title>").append(e.title).append("</title>\n")
               .append("<description>").append(e.description).append("</description>\n")
               .append("<link>").append(fileUrl).append("</link>\n")
               .append("<pubDate>").append(rfc822.format(e.published)).append("</pubDate>\n")
               .append("<itunes:duration>").append(String.format(Locale.US, "%d:%02d", e.seconds / 60, e.seconds % 60)).append("</itunes:duration>\n")
               .append("<enclosure url=\"").append(fileUrl).append("\" length=\"").append(files.get("/podcast" + podcast + "/" + e.file).length)
               .append("\" type=\"audio/x-wav\"/>\n")
               .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }

    /** A mono 8 kHz 8-bit WAV file holding a tone. */
    static byte[] wav(int seconds, int hertz) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (LIVE_STREAM.equals(path)) {
            stream(exchange);
            return;
        }
        if (LIVE_STATUS.equals(path)) {
            status(exchange);
            return;
        }
        byte[] body = files.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Sends the status page: currentlisteners,status,peak,max,unique,bitrate,songtitle. */
    private void status(HttpExchange exchange) throws IOException {
        String page;
        synchronized (this) {
            // The second field, the stream status, is always 1 in this stub. On a SHOUTcast server
            // it is 0 when no source is connected.
            page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + LIVE_MAX_LISTENERS + ","
                    + listeners.size() + "," + LIVE_BITRATE + "," + LIVE_TITLE + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private synchronized void listenerJoined(String address) {
        listeners.merge(address, 1, Integer::sum);
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    private synchronized void listenerLeft(String address) {
        listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
        currentListeners--;
    }

    /** Plays the tone, a quarter second at a time in real time, until the client goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] tone = wav(1, 440);
        // A WAV header whose sizes say "unknown length", as streams send it.
        byte[] header = Arrays.copyOf(tone, 44);
        Arrays.fill(header, 4, 8, (byte) 0xFF);
        Arrays.fill(header, 40, 44, (byte) 0xFF);
        listenerJoined(address);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            for (int at = 44; ; at = at + 2000 < tone.length ? at + 2000 : 44) {
                out.write(tone, at, 2000);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listenerLeft(address);
            exchange.close();
        }
    }
}
