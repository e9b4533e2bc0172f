/*
 * Contract through which the player screen queries and drives the audio cache by URL, plus a
 * listener for per-key status changes, which AudioCacheMap calls from setStatus.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.PendingIntent;

/**
 * What the player screen and ItemLoader ask of the audio cache.
 */
public interface AudioCacheProvider
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isInCache(String key);

    String getCacheFilePath(String key);

    boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String url);

    boolean deleteCache(String url);

    void setCurrentFile(String file);
}
