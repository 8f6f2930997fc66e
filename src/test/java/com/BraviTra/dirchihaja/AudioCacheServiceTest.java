package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The audio cache jobs C1-C9, driven through AudioCacheService by intent or binding, with the test
 * playing the system's part for the services it starts.
 */
public class AudioCacheServiceTest extends CacheTestBase {

    /** C1: DOWNLOAD caches the file with status broadcasts in the foreground; asking again finds
     *  it in the cache without a new foreground task; an HTML page is refused as an error. */
    @Test
    public void downloadCachesFileAndRefusesHtml() throws Exception {
        final String url = serve("/a.mp3", bytes("audio/mpeg", 3000));
        final String page = serve("/p.html", bytes("text/html", 10));
        final ServiceController<AudioCacheService> service = startCache();
        final AudioCacheService cache = service.get();
        final String path = fetch(service, url);
        assertEquals("[STATUS_CHANGE=QUEUED, STATUS_CHANGE=DOWNLOADING, DOWNLOADING, "
                + "STATUS_CHANGE=DOWNLOADED, DOWNLOADED]", names().toString());
        assertEquals(3000, new File(path).length());
        assertTrue(cache.isCached(url));
        final ShadowService shadow = shadowOf(cache);
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());

        got.clear();
        service.withIntent(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        assertEquals(path, waitFor("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadow.isForegroundStopped());

        cache.enqueueDownload(page);
        run(FileDownloader.class);
        final Intent error = waitFor("ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isCached(page));
    }

    /** C2: cancelDownload reaches the running download, which stops and drops its partial file. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        final String url = serve("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                // Sends the rest at once.
            }
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        final AudioCacheService cache = startCache().get();
        cache.enqueueDownload(url);
        final ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        waitFor("DOWNLOADING");
        cache.cancelDownload(url);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        cancelled.countDown();
        waitUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    /** C3: DELETE removes the cached file on a background task and reports DELETED. */
    @Test
    public void deleteRemovesCachedFile() throws Exception {
        final String url = serve("/d.mp3", bytes("audio/mpeg", 100));
        final ServiceController<AudioCacheService> service = startCache();
        final String path = fetch(service, url);
        service.withIntent(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        assertEquals(path, waitFor("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.get().isCached(url));
    }

    /** C4: SAVE_CACHE with ONLY_IF_CHANGED saves a changed map through the foreground saver, and
     *  saves nothing when nothing changed since. */
    @Test
    public void saveWritesChangedCacheOnly() throws Exception {
        final ServiceController<AudioCacheService> service = startCache();
        service.get().setFlagged("song", true);
        service.get().setStatus("song", CacheItem.Status.DOWNLOADED);
        final Intent save = cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.withIntent(save).startCommand(0, 2);
        final ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
        assertEquals("c4", waitFor("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        assertTrue(read("c4").isCached("song"));

        service.withIntent(save).startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** C5: selectCacheFile loads the file through the loader and switches to it, keeping what was
     *  set while it loaded. */
    @Test
    public void selectLoadsAndSwitches() throws Exception {
        final AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFlagged("old", true);
        write("c5", saved);
        final AudioCacheService cache = startCache().get();
        cache.selectCacheFile("c5");
        cache.setStatus("new", CacheItem.Status.QUEUED);
        run(AudioCacheLoader.class);
        assertEquals("c5", waitFor("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("old"));
        assertTrue(cache.isTracked("new"));
    }

    /** C6: mergeAndDeleteCacheFile folds another file into the current map, deletes that file and
     *  skips it afterwards. */
    @Test
    public void mergeAndDeleteFoldsFileIn() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFlagged("theirs", true);
        write("c6", other);
        final AudioCacheService cache = startCache().get();
        cache.setStatus("mine", CacheItem.Status.QUEUED);
        cache.mergeAndDeleteCacheFile("c6");
        run(AudioCacheLoader.class);
        waitFor("LOADED");
        assertTrue(cache.isCached("theirs"));
        assertTrue(cache.isTracked("mine"));
        waitUntil(() -> !app.getFileStreamPath("c6").exists());

        cache.mergeAndDeleteCacheFile("c6");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** C7: a download that ends after its cache file was switched away is written into that file
     *  by the updater, and then reported DOWNLOADED. */
    @Test
    public void downloadForOtherFileIsRecordedByUpdater() throws Exception {
        final String url = serve("/u.mp3", bytes("audio/mpeg", 500));
        final AudioCacheService cache = startCache().get();
        cache.selectCacheFile("c7");
        cache.enqueueDownload(url);
        final Intent download = next(FileDownloader.class);
        cache.selectCacheFile("c7b");
        start(FileDownloader.class, download);
        run(AudioCacheUpdater.class);
        final String path = waitFor("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        final AudioCacheMap c7 = read("c7");
        assertTrue(c7.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, c7.getStatus(url));
        assertEquals(path, c7.getFilePath(url));
        assertEquals(500, new File(path).length());
        assertFalse(cache.isTracked(url));
    }

    /** C8: a bound client gets the service from ServiceBinder and uses the CacheController calls. */
    @Test
    @SuppressWarnings("unchecked")
    public void boundClientUsesController() {
        final AudioCacheService service = startCache().get();
        final CacheController cache = ((ServiceBinder<AudioCacheService>)service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        cache.setProgressAndStatus("song", 40, CacheItem.Status.DOWNLOADING);
        cache.setProgress("song", 60);
        cache.setFlagged("song", true);
        final CacheItem item = cache.getCacheItem("song");
        assertEquals(60, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(cache.isCached("song"));
        assertFalse(cache.isTracked("other"));
        assertTrue(cache.getCacheDirectory().length() > 0);
        assertFalse(cache.getCacheFileName("song").equals(cache.getCacheFileName("other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[STATUS_CHANGE=DOWNLOADING]", names().toString());
    }

    /** C9: past 1024 entries the oldest is dropped, its file deleted and DELETED broadcast. */
    @Test
    public void oldestDroppedPastCapacity() throws Exception {
        final String url = serve("/c.mp3", bytes("audio/mpeg", 100));
        final ServiceController<AudioCacheService> service = startCache();
        final AudioCacheService cache = service.get();
        final String path = fetch(service, url);
        for(int i = 0; i < AudioCacheService.getDefaultCapacity(); ++i) {
            cache.setProgress("song" + i, 0);
        }
        assertFalse(cache.isTracked(url));
        assertTrue(cache.isTracked("song0"));
        assertFalse(new File(path).exists());
        assertEquals(path, waitFor("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
