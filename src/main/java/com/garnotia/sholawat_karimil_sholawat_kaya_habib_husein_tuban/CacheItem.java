package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * One entry of an AudioCacheMap: the URL it is kept under, where its file goes, whether the file
 * is in the cache, its duration and its download status.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * An empty string means no file assigned; AudioCacheMap never deletes for it.
     */
    public String path = "";
    /** True when the file is in the cache */
    public boolean flag;
    /** The duration */
    public int value;
    /**
     * New entries, and read entries without a status, start READY.
     */
    public Status status = Status.READY;

    CacheItem(String key)
    {
        this.key = key;
    }

    static CacheItem empty()
    {
        // A new instance each call and tracked nowhere, so changes to it are lost.
        return new CacheItem("");
    }
}
