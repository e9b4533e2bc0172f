/*
 * Runnable that fills the activity's track fields from the item alone, with year, artist, album
 * and comment all empty, then marks the track info ready and shows dialog 2. Unlike the track-info
 * callback, it calls processIntent before the fields are set.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

	final class Audioplayer_1615344776_7a2fd7fc6c$18 implements Runnable
	{
		final AudioPlayerActivity activity;
		final AudioItem item;
		Audioplayer_1615344776_7a2fd7fc6c$18(final AudioPlayerActivity activity, final AudioItem audioItem)
		{
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.loadImages();
			activity.processIntent();
			activity.trackTitle = item.title; activity.trackYear = ""; activity.trackArtist = ""; activity.trackAlbum = ""; activity.trackComment = "";
			activity.trackSubtitle = item.subtitle;
			activity.updateSongImageVisibility();
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
	}
