/*
 * Background lookup of a live stream's listener statistics. execute takes the stream uri.
 * doInBackground turns the server's status page into a StreamMetadata, or the empty one on any
 * failure, and onPostExecute hands it to the listener. Cancelling clears the listener, so no
 * result reaches a screen that has given up waiting.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics page (/7.html on the stream's host and port) on a background
 * thread. The result goes to the listener on the main thread unless the task was cancelled.
 */
public final class RemoteTrackInfoTask
        extends AsyncTask
        implements MetadataTask {

    /**
     * Not final, because onCancelled sets it to null.
     */
    private MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The listener check also covers a listener that was null from the start, so a null
        // listener is allowed.
        if (!isCancelled() && listener != null) {
            listener.onMetadata((StreamMetadata) result);
        }
    }

    @Override
    protected final void onCancelled() {
        // The listener is dropped on cancel so a late result is never delivered.
        listener = null;
    }

    /**
     * The page body is one line "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" inside HTML tags;
     * the song title may itself hold commas. Any failure yields StreamMetadata.empty().
     */
    private static StreamMetadata loadMetadata(String streamUrl) {
        try {
            URL stream = new URL(streamUrl);
            // Only the scheme, host and port of the stream uri are kept; its path and query give
            // way to /7.html. A uri without a port yields -1, which URL takes as the scheme's
            // default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the audio itself to a client whose agent lacks "Mozilla".
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder page = new StringBuilder();
                // Lines are joined with no separator, so a field or a tag split across lines still
                // comes out whole.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
                // For a body of <body>3,1,9,50,7,128,Song A, Part 2</body>, stripping the tags and
                // splitting with limit 7 gives seven fields, the last being Song A, Part 2. A body
                // with fewer fields fails when indexed below.
                String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
                return new StreamMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // This also catches MalformedURLException, a non-numeric field as
            // NumberFormatException and a missing field as ArrayIndexOutOfBoundsException, so the
            // listener always gets an object.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // params[0] must be the stream uri as a String.
        return loadMetadata((String) params[0]);
    }
}
