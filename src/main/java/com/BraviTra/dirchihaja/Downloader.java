package com.BraviTra.dirchihaja;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file in the app's cache dir, on a thread of its own. The listener is
 * called on that thread.
 */
public class Downloader {
    /** Could not connect, or could not read or write the file. */
    static final int ERROR_IO = -1;
    /** The server answered with an HTTP error status. */
    static final int ERROR_REFUSED = -3;

    public interface DownloadListener {
        /** Called last; code 0 and the local path on success, else the error code. */
        void onDownloadResult(DownloadResult result);

        /** Called before onDownloadResult when the download failed. */
        void onDownloadError(String url, int code);
    }

    static void download(final Context context, final String url, final DownloadListener listener) {
        new Thread(() -> {
            // the file is named by the last segment of the URL
            final File file = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
            final int code = fetch(url, file);
            if (code != 0)
                listener.onDownloadError(url, code);
            listener.onDownloadResult(new DownloadResult(url, code == 0 ? file.getPath() : null, code));
        }, "Downloader").start();
    }

    private static int fetch(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400)
                return ERROR_REFUSED;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            return ERROR_IO;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
