package com.BraviTra.dirchihaja;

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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A CANCEL intent is taken in onStartCommand on the main thread, so it reaches
 * the download that is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.BraviTra.dirchihaja.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.BraviTra.dirchihaja.FileDownloader.broadcast.";
    private static final String EXTRA = "com.BraviTra.dirchihaja.extra.";

    /**
     * URIs whose download is to stop; an entry is removed when its CANCEL intent reaches the
     * worker, after every download queued before it has seen it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if(from != null) {
                cancelled.add(from);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if(ACTION_CANCEL.equals(intent.getAction())) {
            if(from != null) {
                cancelled.remove(from);
            }
            return;
        }
        if(cancelled.contains(from)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        // Set once the output is opened; a failure before that leaves an older file alone.
        boolean opened = false;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if(code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The media type without parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            final List<String> refused = intent.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(refused != null && refused.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            broadcast(intent, "DOWNLOADING");
            final long total = connection.getContentLengthLong();
            // On Android 11 and later only the system creates the app's external files folder;
            // asking for it makes sure the cache folder inside it can be made.
            getExternalFilesDir(null);
            file.getParentFile().mkdirs();
            long done = 0, reported = 0;
            try(InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                opened = true;
                final byte[] buffer = new byte[8192];
                int n;
                while(!cancelled.contains(from) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most one PROGRESS per 64 KiB, and one when the whole file is in.
                    if(done - reported >= 65536 || done == total) {
                        reported = done;
                        final Intent progress = newBroadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if(cancelled.contains(from)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch(IOException e) {
            if(opened) {
                file.delete();
            }
            broadcastError(intent, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastError(Intent request, String message) {
        final Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
