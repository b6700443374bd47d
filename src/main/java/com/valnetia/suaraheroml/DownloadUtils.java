/*
 * Streams one HTTP GET response into a file in 8 KB reads after checking the status and content
 * type. The listener receives reports at least getBufferSize() bytes apart plus one at the end,
 * and its return value is the only way to stop. The target is replaced by delete and rename only
 * after a full read.
 */
package com.valnetia.suaraheroml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download into a file, reporting progress to a listener that can stop it.
 */
public final class DownloadUtils {
    public interface DownloadProgressListener {
        /**
         * Bytes to read between two progress reports.
         */
        int getBufferSize();

        /**
         * Told the bytes read so far; returns true to stop the download.
         */
        boolean onProgress(long bytes);

        /**
         * Told the total size before any progress, 0 when it is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches fromUri into outputFile, through a temporary file that replaces outputFile only when
     * the download is complete. A stop asked by the listener returns normally and leaves
     * outputFile as it was. HTTP errors and a Content-Type in unacceptableMimeTypes throw.
     */
    public static void download(String fromUri, File outputFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Everything after opening runs in this try, so the connection is disconnected on every
        // exit, including the throws below.
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Any status but 200, even another 2xx, throws before the body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, lowercased and without parameters: 'Audio/MPEG;
                // charset=x' becomes 'audio/mpeg', so the collection should hold lowercase
                // entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength() is -1 when the length is unknown or beyond the int range; either
            // way the listener gets 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File partFile = new File(outputFile.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Reports follow a threshold, not every read: with a buffer size of 65536 and full
                // 8192-byte reads, the first report comes at 65536 bytes and the next at 131072.
                long nextReport = listener.getBufferSize();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getBufferSize();
                    }
                }
                // The closing report repeats the full count; a listener returning true here still
                // discards the complete part file.
                if (!stopped) {
                    stopped = listener.onProgress(bytes);
                }
            }
            if (stopped) {
                partFile.delete();
                return;
            }
            if ((outputFile.exists() && !outputFile.delete()) || !partFile.renameTo(outputFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + outputFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
