package com.BraviTra.dirchihaja;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, one CacheItem per audio URL (the key), in the order they were first
 * added. Past the capacity the oldest entry is dropped and its file deleted. Every status set goes
 * to statusListener. Methods are synchronized because the saver writes a map out from its worker
 * thread while the service changes it on the main thread.
 */
public class AudioCacheMap {

    /**
     * Told when an entry dropped for capacity had a file, with whether deleting it succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Holds nothing: every entry added to it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if(size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                final String path = eldest.getValue().filePath;
                if(path != null && path.length() > 0) {
                    final File file = new File(path);
                    final boolean success = file.delete() || !file.exists();
                    if(AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The app's own folder on external storage (what Context.getExternalFilesDir(null) gives),
     * under "audio". No Context is needed, so every map names the same folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.BraviTra.dirchihaja/files/audio").getAbsolutePath();
    }

    /**
     * A name derived from the key alone, so the same URL always maps to the same file.
     */
    public String getCacheFileName(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The path a download of key writes to; it stays the entry's path once downloaded.
     */
    public String createTempPath(String key) {
        return new File(getDirectory(), getCacheFileName(key)).getAbsolutePath();
    }

    /**
     * Returns the entry for key, adding an idle one (and perhaps dropping the oldest) if absent.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized(this) {
            itemFor(key).status = status;
        }
        if(statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        synchronized(this) {
            itemFor(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized void setFlagged(String key, boolean flagged) {
        itemFor(key).flagged = flagged;
    }

    public synchronized void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    /**
     * Adds the other map's entries after this map's own; for a key in both, the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized(other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized(this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes the entry count, then key, status, progress, flagged and path of each entry, oldest
     * first. The stream is flushed, not closed.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.flagged);
            data.writeUTF(item.filePath != null ? item.filePath : "");
        }
        data.flush();
    }

    /**
     * Adds the entries written by writeTo, without telling the status listener.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        final int count = data.readInt();
        for(int i = 0; i < count; ++i) {
            final CacheItem item = itemFor(data.readUTF());
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.progress = data.readInt();
            item.flagged = data.readBoolean();
            item.filePath = data.readUTF();
        }
    }
}
