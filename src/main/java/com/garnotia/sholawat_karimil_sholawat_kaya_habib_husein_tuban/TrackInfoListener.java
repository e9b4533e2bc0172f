/*
 * Takes fetched track info and copies it into the activity: title and subtitle come from the item,
 * album, artist and year from the info, and comment is always blanked.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class TrackInfoListener implements TrackInfoCallback{
	final AudioPlayerActivity owner;
    final AudioItem audioItem;
    TrackInfoListener(AudioPlayerActivity activity, AudioItem item){
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo){
        owner.removeDialog(3);
        owner.loadImages();
        owner.trackTitle = audioItem.title;
        // A null info still finishes the flow with empty album, artist and year instead of
        // failing.
        if(trackinfo != null){
            owner.trackAlbum = trackinfo.album;
            owner.trackArtist = trackinfo.artist;
            owner.trackYear = trackinfo.year;
        } else{
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackSubtitle = audioItem.subtitle;
        owner.updateSongImageVisibility();
        // Set before processIntent and showDialog(2), so both see the completed fields.
        owner.trackInfoReady = true;
        owner.processIntent();
        owner.showDialog(2);
    }
}
