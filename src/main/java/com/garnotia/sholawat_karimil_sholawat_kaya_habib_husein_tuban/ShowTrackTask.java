/*
 * Runnable that fills the activity's track fields from the item alone, with album, artist, year
 * and comment blanked, then marks the track info ready and swaps dialog 3 for dialog 2.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class ShowTrackTask implements Runnable{
	final AudioPlayerActivity owner;
    final AudioItem audioItem;

    ShowTrackTask(AudioPlayerActivity activity, AudioItem item)
    {
        super();
        owner = activity;
        audioItem = item;
        
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.loadImages();
        // processIntent runs here before the track fields are filled, while TrackInfoListener runs
        // it after setting them.
        owner.processIntent();
        owner.trackTitle = audioItem.title;
        owner.trackAlbum = "";
        owner.trackArtist = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackSubtitle = audioItem.subtitle;
        owner.updateSongImageVisibility();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
