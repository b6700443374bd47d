/*
 * doInBackground turns the stream URL into its server's status-page URL, reads the page with
 * timeouts, strips tags and parses six integers and a title. Every failure passes through error(),
 * which notifies the listener unless cancelled and returns an empty status, so onPostExecute
 * delivers either the parsed status or an empty one.
 */
package com.valnetia.suaraheroml;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (http://host:port/7.html) of a live stream's server and parses
 * it into a StreamStatus. The page body reads
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class MetadataFetchTask extends AsyncTask<String, Void, StreamStatus> implements TrackInfoTask {
    /** No status page at the stream's server: the URL is malformed, unreachable or answers non-200. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** A timeout; a later lookup may succeed. */
    static final int ERROR_TIMEOUT = -2;
    /** The page is not a SHOUTcast status line. */
    static final int ERROR_NOT_PARSEABLE = -3;

    /**
     * Used for both the connect and each read; either expiring ends as ERROR_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * onError may come on the worker thread; onResult follows on the UI thread, after an error
     * with StreamStatus.empty(). Neither comes once the task is cancelled.
     */
    public interface ResultListener {
        void onResult(StreamStatus info);

        /** url is the stream URL the task was given. */
        void onError(String url, int code);
    }

    private final ResultListener listener;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        String url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Only protocol, host and port are kept: a stream path such as /live is replaced by
            // /7.html, and a URL with no port passes -1, meaning the protocol default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Without a browser agent a SHOUTcast server answers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // getResponseCode() sends the request; a non-200 answer returns before any body is
                // read, and finally still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return error(url, ERROR_NO_STATUS_PAGE);
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            return error(url, ERROR_TIMEOUT);
        } catch (IOException e) {
            return error(url, ERROR_NO_STATUS_PAGE);
        }

        // The song title may itself hold commas, so it is everything after the sixth.
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return error(url, ERROR_NOT_PARSEABLE);
        }
        try {
            // Fields are trimmed before parsing, so spaces around commas pass; a field such as
            // '128k' throws and ends as ERROR_NOT_PARSEABLE.
            return new StreamStatus(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        } catch (NumberFormatException e) {
            return error(url, ERROR_NOT_PARSEABLE);
        }
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        listener.onResult(info);
    }

    /**
     * After cancel no onError is sent; the empty status is still returned, but AsyncTask then
     * calls onCancelled rather than onPostExecute.
     */
    private StreamStatus error(String url, int code) {
        if (!isCancelled()) {
            listener.onError(url, code);
        }
        return StreamStatus.empty();
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
