/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast with the
 * unable-to-get-track-info string; it changes no track fields.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    final AudioPlayerActivity owner;

    TrackInfoFailedTask(AudioPlayerActivity activity)
    {
        super();
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
