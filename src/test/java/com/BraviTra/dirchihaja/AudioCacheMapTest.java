package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of AudioCacheMap: capacity, merging, status reports and the stream form.
 */
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The oldest entry by first addition goes, even if changed since; its file is deleted and
     *  reported; a dropped entry without a file is not reported. */
    @Test
    public void capacityDropsOldestFirstAdded() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(2,
                (key, path, success) -> deleted.add(key + " " + success));
        final File file = folder.newFile();
        map.setFilePath("a", file.getPath());
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.setProgress("a", 50);
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isTracked("a") || map.isTracked("b"));
        assertTrue(map.isTracked("c") && map.isTracked("d"));
    }

    /** mergeFrom keeps the entries of both maps; for a key in both the merged-in entry wins. */
    @Test
    public void mergeKeepsBoth() {
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFlagged("x", true);
        map.setStatus("y", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("y", CacheItem.Status.DOWNLOADED);
        other.setFlagged("z", true);
        map.mergeFrom(other);
        assertTrue(map.isCached("x") && map.isCached("z"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("y"));
    }

    /** Every status set reaches the listener, also one set with the progress; flags and progress
     *  alone do not. */
    @Test
    public void statusListenerHearsEveryStatus() {
        final List<String> heard = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (key, status) -> heard.add(key + "=" + status);
        map.setStatus("x", CacheItem.Status.QUEUED);
        map.setProgress("x", 10);
        map.setProgress("x", 20, CacheItem.Status.DOWNLOADING);
        map.setFlagged("x", true);
        map.setStatus("x", CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("x=QUEUED", "x=DOWNLOADING", "x=DOWNLOADED"), heard);
    }

    /** A map written to a stream reads back with the same entries in the same order. */
    @Test
    public void writtenMapReadsBack() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilePath("x", "/files/x");
        map.setFlagged("x", true);
        map.setProgress("x", 100, CacheItem.Status.DOWNLOADED);
        map.setStatus("y", CacheItem.Status.ERROR);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        final AudioCacheMap back = new AudioCacheMap(8, null);
        back.readFrom(new ByteArrayInputStream(out.toByteArray()));
        final ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.writeTo(again);
        assertArrayEquals(out.toByteArray(), again.toByteArray());
        assertEquals("/files/x", back.getFilePath("x"));
        assertTrue(back.isCached("x"));
    }
}
