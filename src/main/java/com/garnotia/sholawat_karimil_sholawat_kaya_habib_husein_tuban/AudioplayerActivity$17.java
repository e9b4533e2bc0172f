package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * Fills the activity's info fields from the fetched track details and opens dialog 2; dialog 3 is
 * removed first.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.access$5100(activity);
        activity.trackInfoShown = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
