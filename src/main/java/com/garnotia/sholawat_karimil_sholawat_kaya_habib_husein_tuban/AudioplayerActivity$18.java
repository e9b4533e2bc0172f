/*
 * Fills the player activity's track fields from the item alone, with no track info. Artist, album,
 * year and comment are left as empty strings.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class AudioplayerActivity$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.loadImages();
        // Unlike the track-info callback, processIntent runs here before the fields are filled and
        // before trackInfoReady becomes true.
        activity.processIntent();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackSubtitle = item.subtitle;
        activity.updateSongImageVisibility();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
