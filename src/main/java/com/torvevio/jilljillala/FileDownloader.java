/*
 * Fetches one URL per request into a local file over HttpURLConnection, reporting each step as a
 * local broadcast: DOWNLOADING and PROGRESS while copying, then DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents record a time in cancelTimes on the main thread, and the worker thread reads that
 * map before connecting, before each read and after the copy, so this concurrent map is the only
 * link between the two threads. A request counts as cancelled when its TIMESTAMP is not later than
 * the last cancel recorded for its URI.
 */
package com.torvevio.jilljillala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on the IntentService worker thread, one request at a time. Every
 * broadcast carries the extras of the request it answers. Cancel is handled on the main thread in
 * onStartCommand, so it reaches a queued or running download.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.torvevio.jilljillala.FileDownloader.action.CANCEL";

    /**
     * Time of the last cancel by URI. It stops every request for that URI made up to that time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel with no TIMESTAMP uses the current time, stopping every request for that
            // URI already made; a later cancel for the same URI overwrites the earlier time.
            cancelTimes.put(intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI"),
                    intent.getLongExtra("com.torvevio.jilljillala.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // Example: a cancel at 1000 stops requests stamped 900 or 1000 but not 1100.
        return cancelTime != null
                && cancelTime >= request.getLongExtra("com.torvevio.jilljillala.extra.TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torvevio.jilljillala.extra.UNACCEPTABLE_MIME_TYPES");

        // cancelled while queued
        if (isCancelled(intent)) {
            send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.jilljillala.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the request with its code and message, before
            // TO_PATH is opened for writing.
            if (code < 200 || code > 299) {
                send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.ERROR", intent)
                        .putExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }

            // the type without parameters such as "; charset=UTF-8"
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType)) {
                send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.ERROR", intent)
                        .putExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE", "Unacceptable content type " + contentType));
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;

            // Sent before the body stream is opened and before TO_PATH is created.
            send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADING", intent));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // a cancel arriving while running ends the loop
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per buffer, carrying the running byte count.
                    send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.torvevio.jilljillala.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.torvevio.jilljillala.extra.TOTAL_BYTES", totalBytes));
                }
            }
            finally {
                out.close();
                in.close();
            }

            if (isCancelled(intent)) {
                // leave no partial file
                file.delete();
                send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }

            send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADED", intent));
        }
        catch (IOException e) {
            // Any I/O failure, a failed connect included, deletes the file at TO_PATH and reports
            // the exception text as ERROR_MESSAGE.
            file.delete();
            send(reply("com.torvevio.jilljillala.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE", e.toString()));
        }
        finally {
            if (connection != null) {
                // Runs on every way out of the try, the early returns included.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast with the request's extras.
     */
    private static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        // Copying every request extra lets receivers match a reply to its request by FROM_URI,
        // TO_PATH or their own extras.
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
