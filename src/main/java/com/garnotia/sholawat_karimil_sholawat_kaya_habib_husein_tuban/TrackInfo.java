package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * The tags read off a track's file.
 */
final class TrackInfo
{
    final String album;
    final String artist;
    final String year;

    /**
     * Values are kept as given, and none is checked for null.
     */
    TrackInfo(String album, String artist, String year)
    {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
