/*
 * onHandleIntent runs requests one at a time on the worker thread, while onStartCommand runs on
 * the main thread as each intent arrives; cancelledUri is the only state they share. A download is
 * read from extras, checked by response code and content type, streamed in 8192-byte chunks, then
 * finished by deleting or renaming the part file. Each handled outcome sends exactly one of
 * CANCELLED, DOWNLOADED or ERROR.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one request after another, sending
 * ACCEPT_HEADER as the Accept header and refusing a response whose type is in
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING once the response is accepted, then
 * DOWNLOADED (with TO_PATH and AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), each with
 * FROM_URI. The data goes to a ".part" file that is renamed to TO_PATH only when complete.
 * The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Written by onStartCommand on the main thread, read by the download loop on the worker thread.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here because onHandleIntent would only see it after the running download.
     * It is still passed on, so the service stops as usual once its queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel only records its uri. It stops a download only if that download's uri is the
        // one being fetched.
        if ("com.MelreTor.AghaniKhalijya.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelledUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already noted in onStartCommand; here it only takes its turn in the
        // queue.
        if ("com.MelreTor.AghaniKhalijya.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH");
        String accept = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.MelreTor.AghaniKhalijya.extra.UNACCEPTABLE_MIME_TYPES");
        // Cleared at the start of each download, so a cancel that arrives before its download
        // begins has no effect on it.
        cancelledUri = null;
        // Data is written only to this file, and TO_PATH is written only by the rename below.
        File partFile = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // getResponseCode sends the request. Anything other than 200, such as 206 or 404,
                // becomes an ERROR carrying the code and message.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcastError(fromUri, "Server answered " + code + " " + connection.getResponseMessage());
                    return;
                }
                // Parameters such as "; charset=utf-8" are not part of the type.
                String type = connection.getContentType();
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type gives "",
                // which is rejected only if the list holds an empty entry.
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(fromUri, "Not an audio file: " + type);
                    return;
                }
                // DOWNLOADING also carries TO_PATH, so receivers know the destination before any
                // data is written.
                Intent downloading = broadcast("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADING", fromUri);
                downloading.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", toPath);
                sendBroadcast(downloading);
                // Both streams close when the loop ends, before disconnect runs in the finally
                // block.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The check runs after each read, so a cancel stops within one chunk, and
                        // the chunk just read is not written.
                        if (fromUri.equals(cancelledUri)) break;
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked after the streams close, so a cancel that arrives after the last read still
            // discards the finished file.
            if (fromUri.equals(cancelledUri)) {
                partFile.delete();
                sendBroadcast(broadcast("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.CANCELLED", fromUri));
            } else if (partFile.renameTo(new File(toPath))) {
                Intent downloaded = broadcast("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADED", fromUri);
                downloaded.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", toPath);
                downloaded.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false));
                sendBroadcast(downloaded);
            } else {
                broadcastError(fromUri, "Could not write " + toPath);
            }
        } catch (IOException e) {
            // A failed connection, read or write removes any partial file before the ERROR is
            // sent; the message is the exception's text.
            partFile.delete();
            broadcastError(fromUri, e.toString());
        }
    }

    /**
     * Builds an intent for the action with the default category and FROM_URI but does not send it;
     * callers add extras and send it themselves.
     */
    private Intent broadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = broadcast("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
