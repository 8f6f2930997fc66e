package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name and broadcasts SAVED, or ERROR when there is no such map or the write fails. It is started
 * with startForegroundService, so it enters the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification shown while the saver or the updater runs; its channel is the one
     * AudioCacheService creates before starting either.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(key);
        String result = "ERROR";
        if(cache != null) {
            try(OutputStream out = openFileOutput(key, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch(IOException e) {
                // Reported as ERROR below.
            }
        }
        final Intent reply = new Intent("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
