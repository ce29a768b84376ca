/*
 * Saves and restores one playlist as a single JSON object in a private app file. writeFile stores
 * the time of writing, the id, title, metadata, current index and an items array holding each
 * track's uri, title, description and type name. readFile parses the same shape back into a new
 * Playlist, which createPlaylist then returns. state is RUNNING during either call and then
 * becomes FINISHED, or FAILED when the JSON cannot be built or parsed.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist saved as JSON in the app's private files, with the time it was written.
 */
final class PlaylistFile {
    /**
     * Volatile so another thread can read the state while a read or write is running.
     */
    volatile TaskState state = TaskState.PENDING;
    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the named file; a missing file throws FileNotFoundException.
     */
    void readFile(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole file is read into memory first, because JSONObject parses one complete
            // string.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // timestamp, id and items are required: when one is missing, getLong, getString or
            // getJSONArray throws JSONException, which ends as FAILED and an IOException.
            timestamp = json.getLong("timestamp");
            playlist = new Playlist(json.getString("id"), json.optString("title"));
            // When writeFile puts a null value, the key is left out, and this fallback turns the
            // absent key back into null.
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.image = json.optString("image", null);
            playlist.owner = json.optString("owner", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.add(new AudioItem(item.getString("uri"), item.optString("title"),
                        item.optString("description"), TrackType.valueOf(item.getString("type"))));
            }
            // A file without currentIndex gives a playlist with no current track (-1).
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            // The check keeps a CANCELLED state set during the read from being overwritten by
            // FINISHED.
            if (state == TaskState.RUNNING) {
                state = TaskState.FINISHED;
            }
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } finally {
            // Closes the stream on every path, including after a JSON failure.
            in.close();
        }
    }

    void writeFile(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONObject json = new JSONObject();
            // The time of writing, which readFile loads into timestamp.
            json.put("timestamp", System.currentTimeMillis());
            json.put("id", playlist.getId());
            json.put("title", playlist.getTitle());
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("image", playlist.image);
            json.put("owner", playlist.owner);
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().name()));
            }
            json.put("items", items);
            // The file is opened only after the JSON is complete, so a JSONException leaves any
            // earlier file untouched.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        }
    }

    /**
     * The playlist the last read found.
     */
    Playlist createPlaylist(Context context) {
        // With the no-argument constructor this is null until readFile succeeds; the context
        // argument is not read.
        return playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
