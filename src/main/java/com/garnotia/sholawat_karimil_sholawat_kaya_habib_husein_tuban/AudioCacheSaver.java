package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, started in the foreground, that writes the map registered for FILENAME to that
 * file in the app's files dir and says SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.";
    /**
     * Shared with AudioCacheUpdater, so both workers use the same notification slot.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification the cache's foreground workers show, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context)
    {
        // "audio_cache" must match the channel AudioCacheService creates, or the foreground
        // notification has no channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /** Writes the map to a temporary file first, so a failed write leaves the old file whole. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        // The ".part" file sits next to the target, so the rename stays within one directory.
        File part = new File(file.getPath() + ".part");
        // If map.write throws, the old file is untouched; a leftover part is truncated by the next
        // write.
        try(OutputStream out = new FileOutputStream(part))
        {
            map.write(out);
        }
        // On failure the part is removed and the old file keeps its previous contents.
        if(!part.renameTo(file))
        {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Foreground from creation, before any intent is handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        // A filename with no registered map answers ERROR without touching the file.
        String result = "ERROR";
        if(map != null)
        {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
