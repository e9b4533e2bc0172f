package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * Where ItemLoader found an item to play from: its cached file, its URL, or nothing (null).
 */
final class LoadResult
{
    /**
     * Null when there is nothing to play.
     */
    final String source;

    LoadResult(String source)
    {
        this.source = source;
    }
}
