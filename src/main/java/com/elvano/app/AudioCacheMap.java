package com.elvano.app;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a {@link CacheItem} for each URL (the access key), the least recently used
 * first. Past its capacity the least recently used item is dropped and its file deleted. The
 * methods are synchronized, as the services that save and load it run on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String accessKey, String deletedPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheProvider.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true /* access order */) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item of the key, added when the map lacks it.
     */
    private CacheItem item(String accessKey) {
        CacheItem item = items.get(accessKey);
        if (item == null) {
            item = new CacheItem();
            items.put(accessKey, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized boolean isCached(String accessKey) {
        CacheItem item = items.get(accessKey);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String accessKey) {
        return items.containsKey(accessKey);
    }

    public synchronized CacheItem getItem(String accessKey) {
        CacheItem item = items.get(accessKey);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String accessKey) {
        return pathOf(getItem(accessKey));
    }

    public synchronized String getFileName(String accessKey) {
        return getItem(accessKey).fileName;
    }

    public synchronized void setFileName(String accessKey, String fileName) {
        item(accessKey).fileName = fileName;
    }

    /**
     * A name of the URL's own, so that two URLs ending in the same name keep two files.
     */
    public String createFileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized void setCached(String accessKey, boolean cached) {
        item(accessKey).cached = cached;
    }

    public void setStatus(String accessKey, CacheItem.Status status) {
        synchronized (this) {
            item(accessKey).status = status;
        }
        // Reported outside the lock: the listener may call back into the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(accessKey, status);
        }
    }

    public synchronized void setProgress(String accessKey, int progress) {
        item(accessKey).progress = progress;
    }

    public void setProgressAndStatus(String accessKey, int progress, CacheItem.Status status) {
        setProgress(accessKey, progress);
        setStatus(accessKey, status);
    }

    /**
     * The download folder on external storage, which every cache shares.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * Adds the other map's items, which replace this map's items of the same keys.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(added);
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array; the file is replaced whole.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map that write wrote, with the default capacity and no listeners.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.fileName = json.getString("fileName");
                item.cached = json.getBoolean("cached");
                item.progress = json.getInt("progress");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
