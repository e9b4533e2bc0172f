/*
 * Passes an item loader's results for one audio item back to the player activity: a successful
 * load goes with its item to loadComplete, while an error only records its message on the
 * activity.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

	final class Audioplayer_1615344776_7a2fd7fc6c$16 implements ItemLoader.ItemListener
	{
		final AudioPlayerActivity activity;
		final AudioItem item;
		Audioplayer_1615344776_7a2fd7fc6c$16(AudioPlayerActivity activity, AudioItem audioItem)
		{
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void onLoaded(final LoadResult result)
		{
			activity.loadComplete(item, result);
		}
		
		@Override
		public final void onError(final String message, final int status)
		{
			// The message is kept only for status codes -3 and -1
			if (status == -3 || status == -1) 
				activity.errorMessage = message;
		}
	}
