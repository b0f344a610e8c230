/*
 * Fetches a URL with HttpURLConnection and streams the body to disk. It checks the status code and
 * the content type first, then reports progress to a listener that can cancel. The body goes into
 * a temp file next to the target and is renamed into place only after a final progress check. The
 * finally block always disconnects and removes any leftover temp file.
 */
package com.mivorio.dev794332.app950522;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, for {@link FileDownloader}.
 */
final class DownloadUtils {

    /**
     * Implemented by the caller. onProgress is polled during reading and once more at the end, and
     * its answer decides whether the file is kept.
     */
    interface ProgressListener {
        /** Called once before any data, with the content length or -1 when it is unknown. */
        void setTotalBytes(long totalBytes);

        /** The number of bytes read between two progress reports. */
        int getBufferSize();

        /** Returns true when the download is cancelled and reading stops. */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {}

    /**
     * Writes the body into a sibling temp file first and renames it into place only when it is
     * whole, so a failed or cancelled download never leaves a partial file at {@code file}.
     *
     * @throws IOException on a network or HTTP error, a rejected MIME type or a write error
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File temp = null;
        try {
            // Null skips the header and leaves the connection's default.
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request; any status outside 2xx, such as 304 or 404, fails
            // before anything is written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is ignored, so "Text/HTML; charset=utf-8"
                // compares as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            // A report falls due once at least this many bytes have arrived since the last one.
            // For example, with full 8192-byte reads and 100000, reports come at 106496, then
            // 212992.
            int reportEvery = listener.getBufferSize();
            byte[] buffer = new byte[8192];
            long total = 0;
            long lastReport = 0;
            boolean cancelled = false;
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            // Each download has its own temp file, so one still ending after a cancel cannot
            // touch the next download of the same file.
            temp = File.createTempFile(file.getName(), ".part", parent);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (total - lastReport >= reportEvery) {
                        lastReport = total;
                        if (listener.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            // This last check covers a tail shorter than reportEvery and a cancel that came after
            // the last report. A cancel returns without renaming, and finally deletes the temp
            // file.
            if (cancelled || listener.onProgress(total)) return;
            if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
        } finally {
            connection.disconnect();
            // After a successful rename the temp file no longer exists, so only failed or
            // cancelled downloads leave something to delete here.
            if (temp != null && temp.exists()) temp.delete();
        }
    }
}
