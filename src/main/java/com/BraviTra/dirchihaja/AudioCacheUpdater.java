package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: on SET_DOWNLOADED it
 * marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file, then
 * broadcasts SAVED, or ERROR, with the request's extras. The map is the one registered under that
 * name if any (so a later save of it keeps the change), else the file read anew, else a new map.
 * Started with startForegroundService, so it enters the foreground for each request.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!"com.BraviTra.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        final String name = intent.getStringExtra("com.BraviTra.dirchihaja.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.KEY");
        final String path = intent.getStringExtra("com.BraviTra.dirchihaja.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if(cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try(InputStream in = openFileInput(name)) {
                    cache.readFrom(in);
                } catch(FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
            }
            cache.setFlagged(key, true);
            cache.setFilePath(key, path);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try(OutputStream out = openFileOutput(name, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
        } catch(IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
