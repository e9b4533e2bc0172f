/*
 * Single-method callback that receives the tags read for one track.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
