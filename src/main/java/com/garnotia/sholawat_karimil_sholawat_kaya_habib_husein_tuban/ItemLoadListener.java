/*
 * Relays an item load outcome to the owning activity: a result goes to loadComplete with the
 * stored item, and only error codes -3 or -1 record the message; other errors are dropped.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

final class ItemLoadListener implements ItemLoader.ItemListener {

	final AudioPlayerActivity owner;
    final AudioItem audioItem;
	
    ItemLoadListener(AudioPlayerActivity activity,
			AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.loadComplete(this.audioItem, loadResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
    	if(errorCode == -3 || errorCode == -1) {
    		owner.errorMessage = message;
    	}
	}

}
