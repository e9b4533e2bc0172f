/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info string;
 * it leaves the activity's track fields unchanged.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.widget.Toast;

	final class Audioplayer_1615344776_7a2fd7fc6c$19 implements Runnable
	{
		final AudioPlayerActivity activity;
		Audioplayer_1615344776_7a2fd7fc6c$19(AudioPlayerActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
