package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * One track of a playlist: where it plays from, how it is listed, and its type.
 */
public class AudioItem
{
    /**
     * May be null; cache and download actions check it first.
     */
    final String url;
    final String title;
    final String subtitle;
    final String type;

    AudioItem(String url, String title, String subtitle, String type)
    {
        this.url = url;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
    }
}
