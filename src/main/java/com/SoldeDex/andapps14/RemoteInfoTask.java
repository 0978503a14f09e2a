package com.SoldeDex.andapps14;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page: for a stream at
 * http://host:port/path that is http://host:port/7.html.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** The stream's server could not be reached or sent no page. */
    public static final int ERROR_UNREACHABLE = -1;

    /** The page came but is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Receives the result on the UI thread. A failed look-up first reports onError, with the
     * stream URL and either a code above or the server's HTTP status, then delivers
     * {@link StreamInfo#empty()} to onResult.
     */
    public interface ResultListener {

        void onResult(StreamInfo info);

        void onError(String url, int code);
    }

    private final ResultListener listener;

    private String url;

    private int errorCode;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first URL is used. It is kept so onPostExecute can name it in onError.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Scheme, host and port stay those of the stream, and only the path changes. With no
            // port, getPort() gives -1, which means the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Ten seconds each to connect and to read, so a dead server ends as ERROR_UNREACHABLE
            // instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status but 200 is passed on as the HTTP code itself.
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            // Also reached on a malformed URL or a timeout.
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Every failure arrives as null. onError goes first, then the shared empty result, so
        // onResult always runs.
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onResult(info);
    }

    /** The page text; a status page is tiny, so at most 16 KB is read. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < 16384 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
