/*
 * Runs an Android service that tracks audio downloads in one active AudioCacheMap, keyed by source
 * URI, and persists that map under a cache file name through separate saver and loader services.
 * downloadFile starts a FileDownloader service and raises a foreground notification. The inner
 * receivers then take the downloader's, saver's, loader's and updater's local broadcasts, update
 * entry status in the map and re-broadcast the results under AudioCache actions. Shared state ties
 * these steps together: currentFileName, the saving and loading names that block duplicate work,
 * the pendingDownloads set, and activeTaskCount, which decides when to stop the foreground state
 * and save. A static registry, cachesByKey, holds maps by file name, and a map is put there before
 * any saver is started for it.
 */
package com.BraviTra.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by passing each per-key call to cacheMap. When cacheMap is null,
 * which it is after onDestroy, the setters do nothing and the getters return "", false or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * currentFileName names the cache file that cacheMap belongs to. savingFileName and
     * loadingFileName hold the name a saver or loader is running for: they block a second start
     * for the same name and are matched against completion broadcasts. Both stay null until
     * onCreate sets them to "". When nextFileName is non-empty, it is loaded after the running
     * save ends.
     */
    private String currentFileName = "", nextFileName = "", savingFileName, loadingFileName;
    private NotificationManager notificationManager;
    /**
     * lastChangeTime is stamped on every status change and after each load, and lastSaveTime when
     * the saver reports SAVED. isSaveNeeded compares the two, so both at 0 means nothing to save.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Keys whose download this service started, or saw reported as DOWNLOADING. The set is created
     * lazily and set back to null whenever the last key is removed, so readers must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startForegroundWith calls not yet balanced by an end broadcast. Each decrement site
     * clamps it at 0, and reaching 0 triggers a save and stopForeground.
     */
    private int activeTaskCount;
    
    /**
     * Built once and reused, so that progress updates change the same notification and
     * setOnlyAlertOnce keeps them silent.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a message.
     * It sends through localBroadcastManager, which onCreate assigns.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String file, String path, boolean success) {
                if(success) {
                    broadcastDeleted(file, path);
                } else {
                    broadcastErrorMessage(file, getString(R.string.unable_to_delete_file,
                            path));
                }
            }
        };
    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line; moved below it, the map would receive null. This map has no status listener until
     * onCreate attaches one.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    
    /**
     * Stamping lastChangeTime first makes isSaveNeeded true for any status change. It then
     * broadcasts STATUS_CHANGE with the enum name, for example "READY", and the key, and finally
     * forwards the change to externalListener when one is set.
     */
    private StatusListener internalStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                
                final Intent intent = new Intent();
                intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.BraviTra.dirchihaja.extra.STATUS", status.name());
                intent.putExtra("com.BraviTra.dirchihaja.extra.FILE", file);
                localBroadcastManager.sendBroadcast(intent);
                if(externalListener != null) {
                    externalListener.onStatusChanged(file, status);
                }
            }
        };
        
    /**
     * Each receiver field is null while unregistered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and nulls the field again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private and assigned in onCreate; every broadcast helper and listener depends on it
     * being set first.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalListener;
    
    /**
     * Static, so it is shared across service instances and outlives onDestroy. It is created
     * lazily on the first registration. ConcurrentHashMap rejects null keys and values, which
     * registerCache screens out before calling put.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * Every call must be paired with exactly one decrement in a receiver. It uses the same
     * notification id that PROGRESS updates post to, so progress replaces this notification
     * instead of adding a second one.
     */
    private void startForegroundWith(Notification notification) {
        ++activeTaskCount;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Capacity handed to every AudioCacheMap that this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * A null or empty key is ignored. A null cache removes the entry for the key, so
     * registerCache("a", null) drops "a", while registerCache("a", m) replaces whatever was stored
     * under "a".
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if(key != null && key.length() > 0) {
            if(cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if(cachesByKey != null) {
                if(cache != null) {
                    cachesByKey.put(key, cache);
                } else {
                    cachesByKey.remove(key);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty key, for a key that was never registered, and before the
     * first registration of all.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && cachesByKey != null)
            ? cachesByKey.get(key)
            : null;
    }
    
    /**
     * Writes the flag "notfound_" + key into the private "AudioCacheService" preferences; a key of
     * "b" gives "notfound_b". mergeAndDeleteCacheFile reads this flag and skips such keys. apply()
     * saves the change asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if(key == null || key.length() == 0) return;
        final SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;
        final SharedPreferences.Editor ed = prefs.edit();
        if(ed != null) {
            ed.putBoolean("notfound_" + key, true);
            ed.apply();
        }
    }
    
    /**
     * Registers the map under the key before starting the saver, so the map can be found by that
     * name. A key equal to savingFileName is skipped because a save for that name is still
     * running. startForegroundService is used, so on Android O and later the started service must
     * itself call startForeground.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if(key != null && key.length() > 0 && cache != null
                && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cache);
            intent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * A key equal to loadingFileName is skipped, as a load for it is already running. If the key
     * was queued in nextFileName, that queue entry is cleared so the same file is not loaded
     * twice.
     */
    final void startLoader(String key) {
        if(key != null && key.length() > 0
                && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            if(key.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Saves the current cacheMap under the given key, even when the key differs from
     * currentFileName.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }
    
    /**
     * Makes the map for key the active one and sets currentFileName to key in either branch.
     * fromCache decides whether entries from the previous map are carried over; that happens only
     * when a registered map exists and is a different object.
     */
    private void switchToFile(String key, boolean fromCache) {
        final AudioCacheMap prevCache = cacheMap;
        final AudioCacheMap nextCache = getCache(key);
        
        // With no registered map, a fresh empty map is registered under the key and a loader is
        // started, so LOADED for this name can later find a map through getCache.
        if(nextCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(key, cacheMap);
            startLoader(key);
        } else {
            // A registered map may have been detached in onDestroy or never attached to this
            // instance, so both listeners are set again here.
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = internalStatusListener;
            // The nextCache != prevCache check avoids merging a map into itself when the key is
            // already active.
            if(fromCache && prevCache != null && nextCache != prevCache) {
                nextCache.mergeFrom(prevCache);
            }
            cacheMap = nextCache;
        }
        
        currentFileName = key;
    }
    
    /**
     * Saves under currentFileName only when a change is newer than the last save. With
     * currentFileName still "", startSaver's empty-key check turns this into a no-op.
     */
    private void saveIfChanged() {
        if(isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners that the map for the key has been loaded or merged. The other broadcast
     * helpers below all use CATEGORY_DEFAULT and the same extra names as this one.
     */
    final void broadcastLoaded(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent when downloadFile finds the file already on disk; TO_PATH carries that existing path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.BraviTra.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.BraviTra.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.BraviTra.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * A generic error: FILE is "" and no ERROR_MESSAGE is attached, so receivers cannot tie it to
     * a key.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Unlike broadcastError, this names the key and attaches a message.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraviTra.dirchihaja.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.BraviTra.dirchihaja.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * For example, a change at 5000 ms and a save at 4000 ms gives true; a save stamped at 6000 ms
     * gives false until the next change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. Callers
     * change this one builder (setContentText, setProgress) before each build, so later
     * notifications keep values set earlier unless those values are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    @Override
    public final void setStatus(String key, CacheItem.Status state) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }
    
    @Override
    public final void setProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress,
            CacheItem.Status state) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress, state);
        }
    }

    @Override
    public final void setFlagged(String key, boolean flagged) {
        if(cacheMap != null) {
            cacheMap.setFlagged(key, flagged);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists (in
     * which case it is marked READY without downloading), or when a download starts. It returns
     * false for a null or empty key, a null cacheMap, or unavailable storage. Setting reload skips
     * the cache check; a cached entry whose file is missing also falls through to a new download.
     */
    @Override
    public final boolean downloadFile(String key, boolean reload, boolean autoplay,
            PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!reload && cacheMap.isCached(key)) {
                final String filePath = cacheMap.getFilePath(key);
                final File file = new File(filePath);
                if(file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            // The entry becomes QUEUED and its file path is replaced with a temp path, which the
            // downloader receives as TO_PATH. mkdirs ignores its result, so a directory that
            // already exists passes.
            if (StorageUtils.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                final String downloadingName = cacheMap.createTempPath(key);
                cacheMap.setFilePath(key, downloadingName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
                intent.putExtra("com.BraviTra.dirchihaja.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.BraviTra.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the request and comes back in the
                // downloader's broadcasts, where isCurrent compares it with currentFileName to see
                // whether the download still belongs to the active map.
                intent.putExtra("com.BraviTra.dirchihaja.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.BraviTra.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.BraviTra.dirchihaja.extra.OVERWRITE", false);
                final ArrayList<String> invList = new ArrayList<>();
                invList.add("text/html");
                intent.putStringArrayListExtra("com.BraviTra.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES",
                        invList);
                // Raised only for a download that is started, whose end lowers it again.
                startForegroundWith(getNotificationBuilder()
                        .setContentText("").build());
                // The key is added to pendingDownloads only after the service starts. The
                // end-of-download handlers check this set to decide whether to lower
                // activeTaskCount.
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no reload, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean enqueueDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * ArraySet is created on first use, because the receivers reset the field to null once it
     * empties.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so it returns false after the set has been reset to
     * null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a CANCEL request to the downloader. The entry's
     * status is not changed here; it becomes CANCELLED when the downloader's CANCELLED broadcast
     * arrives.
     */
    @Override
    public final void cancelDownload(String key) {
        if(cacheMap != null && key != null && key.length() > 0) {
            final CacheItem.Status state = cacheMap.getStatus(key);
            if(state == CacheItem.Status.QUEUED ||
                    state == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.BraviTra.dirchihaja.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
                intent.putExtra("com.BraviTra.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.BraviTra.dirchihaja.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the key is accepted: cached, storage available, non-null map and key. It
     * does so even if the stored path is empty and nothing is done. The deletion itself runs
     * asynchronously in FileDeleteTask, and the callback reports the outcome by broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        if(cacheMap != null && key != null && key.length() > 0 &&
                StorageUtils.isAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // After a successful delete the entry is unflagged and marked READY,
                            // then DELETED is broadcast with the removed path.
                            if(success) {
                                cacheMap.setFlagged(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                        path));
                            }
                        }
                    }).execute(path);

                } else {
                    // If the file is already gone, the entry is reset at once and no broadcast is
                    // sent.
                    cacheMap.setFlagged(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }
    
    @Override
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String key) {
        if(cacheMap != null) {
            return cacheMap.isTracked(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String key) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheFileName(String key) {
        if(cacheMap != null) {
            return cacheMap.getCacheFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel before any startForeground call can need it. It then makes
     * sure cacheMap is a real map with the status listener attached, and registers the four local
     * receivers. Broadcasts sent before this runs are not received.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that is hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The AudioCacheMap.EMPTY placeholder is replaced by a real map, because later calls write
        // into cacheMap.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;
        if(downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.BraviTra.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.BraviTra.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.BraviTra.dirchihaja.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.BraviTra.dirchihaja.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.BraviTra.dirchihaja.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Setting the name to "" rather than leaving it null lets startSaver and the saver
                // receiver compare names with equals without a null check on this side.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast lands mid-teardown. savingFileName is
     * cleared before saveIfChanged, so startSaver's duplicate check cannot block this last save;
     * the saver's result broadcast is no longer received. Listeners are then detached, because the
     * map may stay in the static registry, and cacheMap becomes null so that later CacheController
     * calls do nothing.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action string. Both SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no FILENAME extra is given. START_NOT_STICKY tells the system not to
     * restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
            if((key == null || key.length() == 0) && 
                    currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only if
            // isSaveNeeded is true.
            if(!intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.ONLY_IF_CHANGED", false)
                    || isSaveNeeded()) {
                saveCache(key);
            }
        } else if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
            if((key == null || key.length() == 0) && 
                    currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            startLoader(key);
        } else if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as the reload argument, so true forces a new download
            // even when the file is already cached.
            downloadFile(intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI"),
                    intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.BraviTra.dirchihaja.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    
    /**
     * Handles the five FileDownloader broadcasts. An event is acted on when the download was
     * started under the current cache file name (isCurrent) or when the current map already tracks
     * the key. Each end event (DOWNLOADED, CANCELLED, ERROR) lowers activeTaskCount only for
     * pending or current downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentKey = intent.getStringExtra("com.BraviTra.dirchihaja.extra.AUDIO_CACHE_FILENAME");
            // intentKey is the currentFileName that was in effect when downloadFile or
            // cancelDownload sent the request, so after a switch of cache file it no longer
            // matches.
            final boolean isCurrent = intentKey != null
                    && intentKey.equals(currentFileName);
            if("com.BraviTra.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI");
                if(key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    final String to = intent.getStringExtra("com.BraviTra.dirchihaja.extra.TO_PATH");
                    // A download reported as running is added to pendingDownloads here as well, so
                    // its end event is counted even if this service did not record it when
                    // starting.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.BraviTra.dirchihaja.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.BraviTra.dirchihaja.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.BraviTra.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrent
                            || cacheMap.isTracked(key))) {
                    final String to = intent.getStringExtra("com.BraviTra.dirchihaja.extra.TO_PATH");
                    // A finished file is marked flagged and DOWNLOADED. A PendingIntent whose
                    // target was cancelled throws CanceledException, which is caught so the
                    // remaining bookkeeping still runs.
                    cacheMap.setFlagged(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if(intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.BraviTra.dirchihaja.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    // wasPending is read before the key is removed. For example, with isCurrent
                    // false and the key in the set, it is true and the count is lowered; a
                    // download that was not current and not pending leaves the count unchanged.
                    boolean wasPending = isCurrent || isPendingDownload(key);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, to);
                    if(wasPending) {
                        --activeTaskCount;
                        // At zero the map is saved if it changed, and stopForeground(true) also
                        // removes the notification.
                        if(activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download started for a different cache file is handed to AudioCacheUpdater
                // with all original extras, plus the cache file name, the key and the path under
                // their own names. This runs even when the current map also tracks the key.
                if(!isCurrent) {
                    // Downloads for another cache file are recorded by the updater service
                    final String updater = "com.BraviTra.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED";
                    final String to = intent.getStringExtra("com.BraviTra.dirchihaja.extra.TO_PATH");
                    if(intentKey != null && intentKey.length() > 0 &&
                            key != null && key.length() > 0 &&
                            to != null && to.length() > 0) {
                        final Intent updateIntent = new Intent(
                                updater, null, getApplicationContext(),
                                AudioCacheUpdater.class);
                        if(intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.BraviTra.dirchihaja.extra.AUDIO_CACHE_FILENAME", intentKey);
                        updateIntent.putExtra("com.BraviTra.dirchihaja.extra.KEY", key);
                        updateIntent.putExtra("com.BraviTra.dirchihaja.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if("com.BraviTra.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrent
                        || cacheMap.isTracked(key))) {
                    // Both byte counts default to 0 when missing and are narrowed to int for
                    // setProgress. The shown name is the last path segment: "/data/x/abc.tmp"
                    // gives "abc.tmp", and a path with no separator is used whole.
                    final long progress = intent.getLongExtra("com.BraviTra.dirchihaja.extra.PROGRESS_BYTES", 0),
                            total = intent.getLongExtra("com.BraviTra.dirchihaja.extra.TOTAL_BYTES", 0);
                    final String destinationPath = intent.getStringExtra("com.BraviTra.dirchihaja.extra.TO_PATH");
                    String name = "";
                    if(destinationPath != null) {
                        int i = destinationPath.lastIndexOf('/');
                        if(i < 0) {
                            i = destinationPath.lastIndexOf('\\');
                        }
                        name = i >= 0 ? destinationPath.substring(i + 1)
                                : destinationPath;
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(name).setProgress((int)total, (int)progress, false)
                            .build();
                    // Posts with the same id that startForeground used, so this updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            if("com.BraviTra.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI");
                if(key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    // The status becomes CANCELLED for any tracked or current key, but only
                    // pending or current downloads lower activeTaskCount.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if(isCurrent || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeTaskCount;
                        if(activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.BraviTra.dirchihaja.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FROM_URI");
                if(key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    // With a message, the ERROR broadcast names the key and carries the message;
                    // without one, the generic broadcastError is sent instead.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra("com.BraviTra.dirchihaja.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes with the file it is about.
                        errorIntent.putExtra("com.BraviTra.dirchihaja.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.BraviTra.dirchihaja.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if(isCurrent || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeTaskCount;
                        if(activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reacts only to broadcasts for savingFileName, so results for any other name are ignored.
     * Every outcome clears savingFileName and starts a load for nextFileName if one is queued;
     * only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                if(key != null && key.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.BraviTra.dirchihaja.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                if(key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.BraviTra.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                if(key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
    
    
    /**
     * Handles the loader's results in two modes. With MERGE_AND_DELETE set, a loaded file is
     * folded into the active map. Otherwise only a load of currentFileName is applied, by
     * switching to its registered map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                if(key != null && key.length() > 0) {
                    boolean shouldBroadcast = false;
                    if(intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if(key != null && key.length() > 0 && !key.equals(currentFileName)) {
                            final AudioCacheMap markedCache = getCache(key);
                            
                            if(markedCache != null) {
                                if(markedCache != null) {
                                    // Adopt the loaded cache
                                    markedCache.deleteListener = deleteListener;
                                    markedCache.statusListener = internalStatusListener;
                                    // The loaded map becomes the active one: the current entries
                                    // are merged into it, and it is registered under
                                    // currentFileName in place of the old map.
                                    if(markedCache != cacheMap) {
                                        if(cacheMap != null) {
                                            markedCache.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = markedCache;
                                    // Register it under the current file name
                                    registerCache(currentFileName, cacheMap);
                                }
                                // Removes the merged file from the app's private files directory.
                                // The result is ignored; markNotFound then keeps
                                // mergeAndDeleteCacheFile from trying that key again.
                                File file = getFileStreamPath(key);
                                final String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {}
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, key);
                                if(key != null && key.length() > 0 && cachesByKey != null) {
                                    cachesByKey.remove(key);
                                }
                                shouldBroadcast = true;
                            }
                        }
                        if(shouldBroadcast) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if(key.equals(currentFileName)) {
                        // switchToFile(key, true) adopts the map registered under key and merges
                        // the previous map into it. loadingFileName is cleared only after this
                        // call, so if switchToFile starts a loader while loadingFileName still
                        // equals key, startLoader skips the repeat.
                        switchToFile(key, true);
                        if(key.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            } else if("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                if(key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                // A missing file in merge mode only records the not-found flag. In normal mode it
                // is reported as an error, but only for the name currently being loaded.
                if(intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if(key != null && key.equals(loadingFileName)) {
                    // Not found is much like an error when actually loading current
                    broadcastError();
                    loadingFileName = "";
                }
            }  else if("com.BraviTra.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.FILENAME");
                // Errors from merge-mode loads are not reported.
                if(!intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE", false)) {
                    if(key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } 
        }
    }

    
    /**
     * key must not be null. If it matches currentFileName nothing happens. If a current name is
     * set, the current map is registered and saved under that old name, and the new file becomes
     * active without merging. If no name has been chosen yet, the unnamed map's entries are merged
     * into the selected file's map.
     */
    public final void selectCacheFile(String key) {
        if(key.length() > 0) {
            if(cacheMap != null) {
                if(key.equals(currentFileName)) {
                    return;
                } else if(currentFileName != null && currentFileName
                        .length() > 0) {
                    registerCache(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    switchToFile(key, true);
                    return;
                }
            }
            switchToFile(key, false);
        }
    }

    /**
     * key must not be null. Keys flagged not found, and the active file, are skipped. Otherwise a
     * loader runs in MERGE_AND_DELETE mode and AudioCacheLoaderReceiver performs the merge.
     * loadingFileName is not set here, so this request does not block startLoader.
     */
    public final void mergeAndDeleteCacheFile(String key) {
        if(key.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
            if(!notFound && !key.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.BraviTra.dirchihaja.extra.FILENAME", key);
                intent.putExtra("com.BraviTra.dirchihaja.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads made for a cache file other
     * than the active one. A missing or empty KEY ends the handling.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }
                final String to = intent.getStringExtra("com.BraviTra.dirchihaja.extra.PATH");
                if(intent.getBooleanExtra("com.BraviTra.dirchihaja.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.BraviTra.dirchihaja.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The autoplay target is gone; nothing to start.
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a key still in pendingDownloads
                // lowers activeTaskCount, which avoids a second decrement when
                // FileDownloaderReceiver has already removed the key.
                if(isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, to);
                    --activeTaskCount;
                    if(activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, to);
                }
            }
            if("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }
                // A cancelled update broadcasts nothing. It only settles the pending set and the
                // task count.
                if(isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeTaskCount;
                    if(activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.BraviTra.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.BraviTra.dirchihaja.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }
                // Like CANCELLED, an update error broadcasts nothing and only balances the pending
                // set and the task count.
                if(isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeTaskCount;
                    if(activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
