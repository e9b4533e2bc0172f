package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.content.Context;

import java.io.File;

/**
 * Works out where an item plays from: its cached file when the cache has it, else its URL.
 */
final class ItemLoader
{
    interface ItemListener
    {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheProvider cache;

    /** cache may be null while the cache service isn't bound yet. */
    ItemLoader(Context context, AudioCacheProvider cache)
    {
        this.context = context;
        this.cache = cache;
    }

    /** Reports a problem with onError (-1: nothing to play, -3: unreadable file), then onLoaded. */
    void load(AudioItem item, ItemListener listener)
    {
        LoadResult result = new LoadResult(null);
        // A cached entry whose file can't be read reports -3 and does not fall back to the URL.
        if(cache != null && item.url != null && cache.isInCache(item.url))
        {
            String path = cache.getCacheFilePath(item.url);
            if(new File(path).canRead())
                result = new LoadResult(path);
            else
                listener.onError(context.getString(R.string.unreadable_file), -3);
        }
        else if(item.url != null && !item.url.isEmpty())
            result = new LoadResult(item.url);
        else
            listener.onError(context.getString(R.string.no_source), -1);
        // This is reached on every path, also after onError, and then the source is null.
        listener.onLoaded(result);
    }
}
