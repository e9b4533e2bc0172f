/*
 * Forwards the outcome of an item load to the player activity. Success passes the item captured at
 * construction, plus the result, to loadComplete. An error can only store its message on the
 * activity.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class AudioplayerActivity$16 implements ItemLoader.ItemListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.loadComplete(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only the codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }
}
