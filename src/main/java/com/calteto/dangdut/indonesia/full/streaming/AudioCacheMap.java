/*
 * Tracks download state per url key in an access-ordered LinkedHashMap. Its capacity is checked on
 * every put; an overflow evicts the least recently touched item and deletes that item's cached
 * file. Setters create items on demand through obtain, update them under the map's lock, then tell
 * the status listener. The saver, loader and updater services save and restore the whole map in a
 * versioned DataOutput format.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: url to CacheItem, least recently used first. When it grows past its capacity the
 * eldest entry is dropped, and its file with it. Its methods are synchronized, since the loader and
 * saver read it on their own threads; listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 each put is removed again at once (size 1 exceeds 0), so EMPTY keeps no
     * entries and its setters change nothing it holds.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by write. read rejects any other value, so a file in another layout fails with
     * IOException.
     */
    private static final int FORMAT_VERSION = 1;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true) makes get and put move a key to the newest end. Example with
        // capacity 2: put a, put b, get a, put c evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        // Only completed items have a file to delete, and the listener hears of a deletion only
        // when the file existed.
        if (!item.cached) {
            return;
        }
        String path = getFilePath(item.key);
        File file = new File(path);
        if (file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(item.key, path, success);
            }
        }
    }

    private CacheItem obtain(String key) {
        // The get here also counts as an access, and the put of a new item can evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Takes in other's entries; where both hold a key, other's item wins unless only ours is cached. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> incoming;
        // Other's values are copied under its lock, and that lock is released before ours is
        // taken, so the two locks are never held at once.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem mine = items.get(item.key);
                // Our cached item survives only against an uncached incoming one. In every other
                // case the incoming item object itself replaces ours, shared rather than copied.
                if (mine == null || !mine.cached || item.cached) {
                    items.put(item.key, item);
                }
            }
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        notifyStatus(key, state);
    }

    public void setComplete(String key, boolean complete) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.cached = complete;
            // The file name is fixed once, when the item first completes without one; clearing
            // completion later keeps it.
            if (complete && item.fileName.length() == 0) {
                item.fileName = deriveFileName(key);
            }
            // Completion does not change the state, so listeners get the item's existing state.
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public void setProgress(String key, int percent) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = percent;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public void setProgressState(String key, int percent, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = percent;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The stored file name, or one made from the last path segment of the url (or of a bare name). */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        return deriveFileName(key);
    }

    private static String deriveFileName(String key) {
        // Example: a key ending in /music/song.mp3 gives song.mp3. A key with no path segment
        // gives audio_ plus the hex of its hash code.
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio_" + Integer.toHexString(key != null ? key.hashCode() : 0);
        }
        return name;
    }

    /** Accepts a url key or a bare file name (or path), as the screens pass CacheItem.fileName. */
    public String getFilePath(String key) {
        // deriveFileName is applied again to the chosen name, so a path passed as key, like
        // dir/song.mp3, reduces to song.mp3 under the cache directory.
        return new File(getDirectory(), deriveFileName(getFileName(key))).getAbsolutePath();
    }

    public String getDirectory() {
        File dir = CachePolicy.getDirectory();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.tempPath.length() > 0) {
            return item.tempPath;
        }
        // Without a stored temp path, the download goes next to its final file with .part
        // appended.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = items.get(key);
        if (item != null) {
            // Untracked keys are ignored. null is stored as an empty string so the length check in
            // getTempPath holds.
            item.tempPath = path != null ? path : "";
        }
    }

    /**
     * Reads the cache file name from the app's private files. A missing file raises
     * FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes this map to the cache file name, through a temporary file so a failed save keeps the old one. */
    void writeFile(Context context, String name) throws IOException {
        String temp = name + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
        // Writing to name.tmp and renaming only after the stream has closed leaves the previous
        // file intact when writing throws.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to replace " + name);
        }
    }

    private synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        // Iteration runs eldest first and read puts entries back in that order, so a saved map
        // returns with the same recency order. The temp path is not saved.
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    private synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Each put passes through removeEldestEntry. A file with more entries than the
            // capacity therefore keeps only its newest ones, and evicting a cached one deletes its
            // file.
            items.put(item.key, item);
        }
    }
}
