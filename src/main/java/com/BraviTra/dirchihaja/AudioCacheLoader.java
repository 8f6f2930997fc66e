package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map, registers it with
 * AudioCacheService.registerCache under that name and broadcasts LOADED; FILE_NOT_FOUND when there
 * is no such file, ERROR when it cannot be read. Replies carry FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
        String result;
        try(InputStream in = openFileInput(key)) {
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            cache.readFrom(in);
            AudioCacheService.registerCache(key, cache);
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this version does not know.
            result = "ERROR";
        }
        final Intent reply = new Intent("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
        reply.putExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
