package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.os.Environment;

final class StorageUtil
{
    private StorageUtil()
    {
    }

    /** True when external storage, where the cached audio goes, is mounted. */
    static boolean isAvailable()
    {
        // MEDIA_MOUNTED_READ_ONLY counts as unavailable, since only a writable mount matches.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
