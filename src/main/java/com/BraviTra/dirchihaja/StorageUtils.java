package com.BraviTra.dirchihaja;

import android.os.Environment;

/**
 * Storage checks for the audio cache, whose files live on external storage.
 */
public final class StorageUtils {
    private StorageUtils() {}

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
