/*
 * Loads a saved audio cache file from the app's private files on the IntentService worker thread.
 * It parses the file with AudioCacheMap.read at AudioCacheService's default capacity and registers
 * the map under the filename. It then reports the outcome as a local broadcast whose action ends
 * in the result word.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads a cache file from the app's files dir, registers its map with
 * AudioCacheService and says LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try(InputStream in = openFileInput(filename))
        {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in, AudioCacheService.defaultCapacity()));
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus, for example, "AudioCacheLoader.broadcast.LOADED";
        // CATEGORY_DEFAULT is added so receivers filtering with that category match.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed through to the receiver, defaulting to false; the loader
        // itself never acts on it.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
