package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

	final class Audioplayer_1615344776_7a2fd7fc6c$18 implements Runnable
	{
		final Audioplayer_1615344776_7a2fd7fc6c activity;
		final AudioItem val$item;
		Audioplayer_1615344776_7a2fd7fc6c$18(final Audioplayer_1615344776_7a2fd7fc6c activity, final AudioItem audioItem)
		{
			this.activity = activity;
			val$item = audioItem;
		}

		@Override
		public final void run()
		{
			// This follows the same steps as the track-info callback but without any track info.
			// The hide happens before the fields are filled, and every info field is reset to
			// empty.
			activity.removeDialog(3);
			Audioplayer_1615344776_7a2fd7fc6c.resetTrackState(activity);
			Audioplayer_1615344776_7a2fd7fc6c.hideTrackDetails(activity);
			activity.itemTitle = val$item.title; activity.infoTitle = ""; activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoExtra = "";
			activity.itemUrl = val$item.url;
			Audioplayer_1615344776_7a2fd7fc6c.refreshTrackViews(activity);
			activity.pending = true;
			activity.showDialog(2);
		}
	}
