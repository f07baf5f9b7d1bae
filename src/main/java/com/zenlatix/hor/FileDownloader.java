package com.zenlatix.hor;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one intent at a time on a worker thread, and reports
 * through FileDownloader.broadcast.* local broadcasts. Cancel requests arrive on the main thread
 * through onStartCommand.
 */
public class FileDownloader extends IntentService {
    /**
     * URIs whose download is to stop. Noted on the main thread; the worker takes a note out when
     * it stops the download.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is noted here because onHandleIntent only sees it after the download it names.
        if ("com.zenlatix.hor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.zenlatix.hor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it named has ended already, answered by its own broadcast; a note it
            // left must not stop a later download of the same URI.
            cancelled.remove(intent.getStringExtra("com.zenlatix.hor.extra.FROM_URI"));
        } else {
            download(intent);
        }
    }

    /**
     * An HTTP error or an unacceptable content type ends in ERROR before anything is written. A
     * partial file is removed when the download fails or is cancelled.
     */
    private void download(Intent request) {
        File file = new File(request.getStringExtra("com.zenlatix.hor.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.zenlatix.hor.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.zenlatix.hor.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.zenlatix.hor.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without parameters: "text/html; charset=utf-8" is "text/html".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code);
            } else if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(request, "Unacceptable content type " + type);
            } else {
                broadcastManager.sendBroadcast(result(request,
                        "com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADING"));
                if (copy(request, connection.getInputStream(), file,
                        connection.getContentLengthLong())) {
                    Intent broadcast = result(request,
                            "com.zenlatix.hor.FileDownloader.broadcast.DOWNLOADED");
                    broadcast.putExtras(request);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    file.delete();
                    broadcastManager.sendBroadcast(result(request,
                            "com.zenlatix.hor.FileDownloader.broadcast.CANCELLED"));
                }
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body to the file with a PROGRESS broadcast after each read. Returns false when a
     * cancel for the URI stopped it. The input is closed by disconnect.
     */
    private boolean copy(Intent request, InputStream in, File file, long total)
            throws IOException {
        String uri = request.getStringExtra("com.zenlatix.hor.extra.FROM_URI");
        byte[] buffer = new byte[8192];
        long done = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                if (cancelled.remove(uri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                Intent broadcast = result(request,
                        "com.zenlatix.hor.FileDownloader.broadcast.PROGRESS");
                broadcast.putExtra("com.zenlatix.hor.extra.PROGRESS_BYTES", done);
                broadcast.putExtra("com.zenlatix.hor.extra.TOTAL_BYTES", total);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        return true;
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result(request, "com.zenlatix.hor.FileDownloader.broadcast.ERROR");
        broadcast.putExtra("com.zenlatix.hor.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A broadcast about the request: its FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent result(Intent request, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FROM_URI",
                request.getStringExtra("com.zenlatix.hor.extra.FROM_URI"));
        broadcast.putExtra("com.zenlatix.hor.extra.TO_PATH",
                request.getStringExtra("com.zenlatix.hor.extra.TO_PATH"));
        broadcast.putExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
