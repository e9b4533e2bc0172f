/*
 * Keeps an insertion-ordered map from URL key to CacheItem, capped at a capacity. Adding a new key
 * past the cap evicts the oldest entries, deletes their files and reports each deletion to the
 * delete listener. Setters create the entry on first use through track, and setStatus notifies the
 * status listener only on a real change. Entries can be merged in from another map, written as one
 * JSON object with an items array, and read back with the same fields. Item access goes through
 * the object's monitor; the volatile listener fields are read once per use.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cached audio files of one cache file, kept by URL, oldest first. Past its capacity the
 * oldest entry is dropped and its file deleted. It is written to and read from the cache file as
 * JSON.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String from, String to, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheProvider.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The default LinkedHashMap constructor keeps insertion order and lookups don't reorder it, so
     * the first value from the iterator is always the oldest entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Returns the entry for the key, adding it (and dropping the oldest past capacity) if new. */
    private CacheItem track(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
            // Eviction runs only when a key is new. Example: capacity 2 holding a and b; tracking
            // c makes the size 3, so the loop removes a, the size drops to 2 and the loop stops.
            Iterator<CacheItem> oldest = items.values().iterator();
            while(items.size() > capacity && oldest.hasNext())
            {
                CacheItem dropped = oldest.next();
                // Removing through the iterator keeps it valid for the next pass; calling
                // items.remove inside the loop would break iteration.
                oldest.remove();
                File file = new File(dropped.path);
                // Read once into a local because the volatile field may be replaced from another
                // thread between the check and the call.
                DeleteListener listener = deleteListener;
                // An empty path means no file was assigned, so nothing is deleted and the listener
                // is not called; the listener only hears about files that existed.
                if(dropped.path.length() > 0 && file.exists())
                {
                    boolean ok = file.delete();
                    if(listener != null)
                        listener.onDeleteResult(dropped.key, dropped.path, ok);
                }
            }
        }
        return item;
    }

    synchronized void setValue(String key, int value)
    {
        track(key).value = value;
    }

    /**
     * Not synchronized as a whole: each call below locks on its own, so another thread can run
     * between the value update and the status update.
     */
    void setValue(String key, int value, CacheItem.Status status)
    {
        setValue(key, value);
        setStatus(key, status);
    }

    /** Tells the status listener when the status really changes. */
    void setStatus(String key, CacheItem.Status status)
    {
        // The item changes under the lock, but the listener is called after the lock is released.
        // Returning early on an unchanged status means each transition is reported once, not on
        // every repeated set.
        synchronized(this)
        {
            CacheItem item = track(key);
            if(item.status == status)
                return;
            item.status = status;
        }
        AudioCacheProvider.StatusListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized void setFlag(String key, boolean flag)
    {
        track(key).flag = flag;
    }

    synchronized void setPath(String key, String path)
    {
        track(key).path = path;
    }

    synchronized CacheItem.Status getStatus(String key)
    {
        // Unlike the setters, lookups never add an entry; an unknown key gives null here.
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh detached item rather than null; writes to that item never
        // reach the map.
        return item == null ? CacheItem.empty() : item;
    }

    synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized String getCachePath(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    /** The path of the cached file, or "" when the key's file isn't in the cache. */
    synchronized String getCacheFilePath(String key)
    {
        return isInCache(key) ? getCachePath(key) : "";
    }

    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban/files/audio").getAbsolutePath();
    }

    /** A path in the cache directory named after the URL's last segment and the URL's hash. */
    String makeCachePath(String key)
    {
        // getLastPathSegment is null for a URL with no path, which leaves only the hash and an
        // underscore. The hex hash prefix keeps apart two URLs that end in the same file name.
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "a b.mp3" becomes "a_b.mp3".
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"))).getAbsolutePath();
    }

    /** Adds the entries of the other map that this one doesn't track. */
    void merge(AudioCacheMap other)
    {
        CacheItem[] theirs;
        // The other map's items are copied out under its lock, and that lock is released before
        // this map's lock is taken, so the two monitors are never held together.
        synchronized(other)
        {
            theirs = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized(this)
        {
            // Existing keys win: only untracked keys are added, in the other map's order. Each one
            // goes through track, so the cap and eviction still apply. Fields are copied into a
            // new item, so the maps never share a CacheItem.
            for(CacheItem item : theirs)
                if(!items.containsKey(item.key))
                    copy(item, track(item.key));
        }
    }

    private static void copy(CacheItem from, CacheItem to)
    {
        to.path = from.path;
        to.flag = from.flag;
        to.value = from.value;
        to.status = from.status;
    }

    synchronized void write(OutputStream out) throws IOException
    {
        try {
            JSONArray list = new JSONArray();
            for(CacheItem item : items.values())
                list.put(new JSONObject().put("key", item.key).put("path", item.path).put("flag", item.flag)
                        .put("value", item.value).put("status", item.status.name()));
            // The whole JSON text is built in memory and written in one call; a JSONException is
            // wrapped so callers only handle IOException.
            out.write(new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
        } catch(JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(InputStream in, int capacity) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for(int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        // If the file holds more entries than the capacity, track evicts the oldest while reading
        // and deletes their files, with no listener to tell.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray list = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for(int i = 0; i < list.length(); i++)
            {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = map.track(json.getString("key"));
                // Missing fields fall back to "", false, 0 and READY. An unknown status name makes
                // valueOf throw IllegalArgumentException, which is turned into an IOException
                // below.
                item.path = json.optString("path", "");
                item.flag = json.optBoolean("flag");
                item.value = json.optInt("value");
                item.status = CacheItem.Status.valueOf(json.optString("status", CacheItem.Status.READY.name()));
            }
        } catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
