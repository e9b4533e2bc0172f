/*
 * Removes the player activity's dialog 3 and shows the unable_to_get_track_info string to the user
 * as a long toast.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioPlayerActivity activity;

    AudioplayerActivity$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
