package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

	final class Audioplayer_1615344776_7a2fd7fc6c$17 implements TrackInfoListener
	{
		final Audioplayer_1615344776_7a2fd7fc6c activity;
		final AudioItem val$item;
		Audioplayer_1615344776_7a2fd7fc6c$17(Audioplayer_1615344776_7a2fd7fc6c activity, AudioItem item)
		{
			this.activity = activity;
			val$item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// Dialog 3 is dismissed before the state is rebuilt and dialog 2 is shown.
			activity.removeDialog(3);
			Audioplayer_1615344776_7a2fd7fc6c.resetTrackState(activity);
			activity.itemTitle = val$item.title;
			if (trackInfo != null) 
			{
				activity.infoTitle = trackInfo.title;
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
			} 
			else 
			{
				// Empty strings rather than null are used when there is no track info, so later
				// view refreshes get text in every field.
				activity.infoTitle = ""; activity.infoArtist = ""; activity.infoAlbum = "";
			}
			activity.infoExtra = "";
			activity.itemUrl = val$item.url;
			Audioplayer_1615344776_7a2fd7fc6c.refreshTrackViews(activity);
			// pending is set after the views are refreshed and before dialog 2 opens.
			activity.pending = true;
			Audioplayer_1615344776_7a2fd7fc6c.hideTrackDetails(activity);
			activity.showDialog(2);
		}	
	}
