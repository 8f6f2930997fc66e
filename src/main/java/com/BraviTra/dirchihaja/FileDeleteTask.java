package com.BraviTra.dirchihaja;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes one file on a background thread and reports the result on the main thread.
 */
public class FileDeleteTask {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already gone counts as deleted.
     */
    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(path);
                final boolean success = file.delete() || !file.exists();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success);
                    }
                });
            }
        });
    }
}
