/*
 * Callback that fills the player activity's track fields for one item when track info arrives,
 * then shows dialog 2. Title and subtitle always come from the item; year, artist and album come
 * from the track info, or become empty strings when it is null, and the comment is always cleared.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

	final class Audioplayer_1615344776_7a2fd7fc6c$17 implements TrackInfoCallback
	{
		final AudioPlayerActivity activity;
		final AudioItem item;
		Audioplayer_1615344776_7a2fd7fc6c$17(AudioPlayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			activity.removeDialog(3);
			activity.loadImages();
			activity.trackTitle = item.title;
			if (trackInfo != null) 
			{
				activity.trackYear = trackInfo.year;
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
			} 
			else 
			{
				activity.trackYear = ""; activity.trackArtist = ""; activity.trackAlbum = "";
			}
			activity.trackComment = "";
			activity.trackSubtitle = item.subtitle;
			activity.updateSongImageVisibility();
			// trackInfoReady is set after the views are refreshed and before dialog 2 opens.
			activity.trackInfoReady = true;
			activity.processIntent();
			activity.showDialog(2);
		}	
	}
