/*
 * Deletes a list of file paths off the UI thread and reports on the UI thread whether every one is
 * gone. A path that doesn't exist counts as success; a failed delete makes the result false, but
 * the remaining paths are still tried.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread and tells the callback whether all are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for(String path : paths)
        {
            File file = new File(path);
            if(file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
