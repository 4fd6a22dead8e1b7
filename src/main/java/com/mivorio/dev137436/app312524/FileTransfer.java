/*
 * Callers first get a configured connection from openConnection, may reject the response with
 * hasUnacceptableContentType, and then pass the connection to downloadToFile, which reads it and
 * disconnects it. Progress goes through ProgressCallback: setTotalBytes is called once before the
 * body, then onProgress is called at spaced intervals and once more at the end, and any onProgress
 * call can stop the transfer.
 */
package com.mivorio.dev137436.app312524;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download to a file: opens the connection, checks the content type, and streams the body
 * into the file, reporting progress to a callback that can cancel the transfer.
 */
public final class FileTransfer {
    /** Receives the total size and the progress of a transfer. */
    public interface ProgressCallback {
        /** Number of bytes between two onProgress calls. */
        int getBufferSize();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long bytesTransferred);

        /** The Content-Length of the body, -1 when the server sends none. */
        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Returns an unconnected HTTP connection for the URL (through the proxy when one is given,
     * else the system's), or null for a URL that is not http(s).
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL address = new URL(url);
        // A null proxy means the default proxy selection is used. Text that cannot be parsed as a
        // URL throws MalformedURLException from the URL constructor.
        URLConnection connection = proxy != null ? address.openConnection(proxy) : address.openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            // https yields a subclass of HttpURLConnection and passes this check. Other schemes,
            // such as ftp, yield a different connection class, so the caller gets null instead of
            // a cast failure.
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        // Redirects are followed automatically, but HttpURLConnection does not follow a redirect
        // that switches between http and https.
        http.setInstanceFollowRedirects(true);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        return http;
    }

    /** True when the response's content type (parameters ignored) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A response without a Content-Type header is not rejected.
        if (contentType == null) {
            return false;
        }
        // For example, "audio/MPEG; charset=x" becomes "audio/mpeg", which matches a listed "
        // Audio/Mpeg " because both sides are trimmed and lower-cased. Null entries in the list
        // are skipped.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body into the file. The body goes to "<file>.part" first and is renamed
     * at the end, so the file only ever exists complete. A response code of 400 or more throws an
     * IOException; a cancel from the callback leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            // The total stays -1 when the header is missing or not a number (for example "abc"),
            // and the callback receives it unchanged.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }
            callback.setTotalBytes(total);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            long transferred = 0;
            // Reports are spaced at least getBufferSize bytes apart, with a floor of 1 so that a
            // zero or negative size still moves forward. Example: with a size of 100000 and reads
            // that fill the 8192-byte buffer, the first report comes after 13 reads at 106496
            // bytes.
            long nextReport = Math.max(callback.getBufferSize(), 1);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= nextReport) {
                        // The buffer size is read again at each report, so the callback can change
                        // the spacing during the transfer.
                        nextReport = transferred + Math.max(callback.getBufferSize(), 1);
                        if (callback.onProgress(transferred)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (!cancelled) {
                    // A final report carries the full byte count even when it does not fall on a
                    // spacing boundary. It may repeat the previous value, and it can still cancel
                    // the transfer.
                    cancelled = callback.onProgress(transferred);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                // Any existing file at the target is deleted first, because renameTo onto an
                // existing file fails on some platforms.
                if (file.exists() && !file.delete()) {
                    throw new IOException("Cannot replace " + file);
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                done = true;
            }
        } finally {
            // An exception, a response code of 400 or more, a cancel, or a failed rename leaves
            // done false, so the partial file is removed. The connection is released in every
            // case.
            if (!done) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
