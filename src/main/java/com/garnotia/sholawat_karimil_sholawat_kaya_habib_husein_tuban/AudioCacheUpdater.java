/*
 * Records a finished download in a cache file on the IntentService worker thread. It uses the map
 * registered for that file, or else reads the file, or else starts an empty map. It then marks the
 * key as downloaded, rewrites the file through AudioCacheSaver.write, and broadcasts the result
 * with every incoming extra copied.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService, started in the foreground, that marks KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (in its registered map too, when there is one) and says SAVED or ERROR,
 * echoing the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Uses AudioCacheSaver's notification id and builder for its foreground notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            // Updating the registered map when there is one keeps the in-memory copy in step with
            // the file; the file is rewritten either way.
            if(map == null)
                map = read(filename);
            // Path and flag are set before the status, so a status listener called from setStatus
            // already finds the item cached at its path.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch(IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String filename) throws IOException
    {
        try(InputStream in = openFileInput(filename))
        {
            return AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
        } catch(FileNotFoundException e) {
            // A missing file is not an error: a fresh empty map at the default capacity is used,
            // and the write below creates the file.
            return new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        }
    }
}
