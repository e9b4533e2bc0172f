/*
 * Fills the player activity's track fields once track info arrives, then marks them ready and
 * moves on to intent handling and dialog 2. Dialog 3 is removed and images are loaded first.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.loadImages();
        activity.trackTitle = item.title;
        // A null info gives empty strings, not nulls, for artist, album and year.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackSubtitle = item.subtitle;
        activity.updateSongImageVisibility();
        activity.trackInfoReady = true;
        activity.processIntent();
        activity.showDialog(2);
    }
}
