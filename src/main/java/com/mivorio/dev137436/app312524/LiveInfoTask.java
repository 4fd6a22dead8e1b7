/*
 * A caller executes the task with the stream URI. The background step builds the status page
 * address from the URI's scheme, host and port, downloads the page, and splits its figures into a
 * ShoutcastInfo, which onPostExecute then passes to the listener. The task keeps no state other
 * than the listener.
 */
package com.mivorio.dev137436.app312524;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html) of a live stream's server and parses its figures:
 * current listeners, stream status, peak, maximum, unique listeners, bitrate, song title. Any
 * failure gives {@link ShoutcastInfo#empty()}. The listener is called on the main thread.
 */
public class LiveInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onInfo(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    public LiveInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            String page = stream.getScheme() + "://" + stream.getHost()
                    + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
            return parse(fetch(page));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (this.listener != null) {
            this.listener.onInfo(info);
        }
    }

    private static String fetch(String page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200, including a redirect that was not followed, becomes an
            // IOException and so an empty result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Decoding as ISO-8859-1 maps each byte to one character, so no byte sequence can make
            // the decoding fail.
            return body.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /** "<html><body>3,1,7,100,5,128,Song</body></html>" with the title possibly holding commas. */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas inside the title
        // in the last part. For example, "3,1,7,100,5,128,A, B" gives the title "A, B". Fewer than
        // seven parts means the page did not hold the status line.
        String[] figures = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (figures.length < 7) {
            return ShoutcastInfo.empty();
        }
        return new ShoutcastInfo(Integer.parseInt(figures[0].trim()), Integer.parseInt(figures[1].trim()),
                Integer.parseInt(figures[2].trim()), Integer.parseInt(figures[3].trim()),
                Integer.parseInt(figures[4].trim()), Integer.parseInt(figures[5].trim()), figures[6].trim());
    }
}
