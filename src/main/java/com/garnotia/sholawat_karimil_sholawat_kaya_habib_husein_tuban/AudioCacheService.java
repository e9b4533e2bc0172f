package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

    public AudioCacheService() {
        super();
    }

    /** The map holding all of the AudioCacheMaps, 1 for each file */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /** The last time a change was made to the cache map.
     * Used to determine whether it needs to be saved or not.
     */
    private long lastChangeTime;

    /** The last time the cached map was saved to disk. */
    private long lastSaveTime;
    /** When the save in flight started; it becomes lastSaveTime once SAVED arrives. */
    private long saveStartTime;

    /** Receiver for notifications from FileDownloader */
    private FileDownloaderReceiver downloaderReceiver;
    /** Receiver for notifications from AudioCacheSaver */
    private AudioCacheSaverReceiver saverReceiver;
    /** Receiver for notifications from AudioCacheLoader */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Receiver for AudioCacheUpdater */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** Foreground count */
    private int foregroundCount;
    /** Notification manager */
    private NotificationManager notificationManager;
    /** Notification builder */
    private NotificationCompat.Builder notificationBuilder;

    /** Local broadcast manager */
    LocalBroadcastManager broadcastManager;

    /** Current filename for the cache */
    private String currentFilename = "";
    /** Filename in the process of being saved */
    private String saverFilename;
    /** Filename in the process of being loaded */
    private String loaderFilename;
    /** Next filename to get loaded */
    private String nextFilename = "";

    private Set<String> pendingDownloads;

    private AudioCacheProvider.StatusListener listener;

    /**
     * Handles the actions sent to the service.
     * @param intent The intent for the request.
     * @param flags Additional data about this request
     * @param startId An ID for the request
     * @return How the system should handle the service after the call
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent must not be null and must carry an action. Under START_NOT_STICKY the system
        // doesn't redeliver a null intent, but a caller sending one would crash here.
        String action = intent.getAction();
        if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI"));
        } else if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.SAVE_CACHE")) {
            String f = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. If both are
            // empty, startSaver ignores the request.
            if ((f == null || f.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                f = currentFilename;
            }
            boolean changed = intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // completed save.
            if (!changed || isChangedSinceSave()) {
                saveCache(f);
            }
        } else if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.LOAD_CACHE")) {
            String f = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
            if ((f == null || f.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                f = currentFilename;
            }
            startLoader(f);
        } else if (action.equals("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.SET_ITEM")) {
            // Nothing
        }
        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Return the communication channel to the service.
     *
     * @param intent The Intent that was used to bind to this service.
     * @return Return an IBinder through which clients can call on to the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Called when overall device memory is low.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel.
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map. This replaces it only if it was cleared or
        // is AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);
        }
        cacheMap.statusListener = statusListener;
        // Create listener for FileDownloader events
        if (downloaderReceiver == null) {
            // Broadcast receiver
            IntentFilter m = new IntentFilter("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.DOWNLOADED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.DOWNLOADING");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.PROGRESS");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.CANCELLED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.ERROR");
            m.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, m);
        }
        // Create listener for AudioCacheSaver events
        if (saverReceiver == null) {
            // Broadcast receiver
            IntentFilter m = new IntentFilter("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.SAVED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.CANCELLED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.ERROR");
            m.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, m);
                saverFilename = "";
            }
        }
        // Create listener for AudioCacheLoader events
        if (loaderReceiver == null) {
            // Broadcast receiver
            IntentFilter m = new IntentFilter("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.LOADED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.CANCELLED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.ERROR");
            m.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, m);
                loaderFilename = "";
            }
        }
        // Create listener for AudioCacheUpdater events
        if (updaterReceiver == null) {
            // Broadcast receiver
            IntentFilter m = new IntentFilter("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.SAVED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.CANCELLED");
            m.addAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.ERROR");
            m.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, m);
            }
        }
    }

    /**
     * Called when the user removes the application's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * Unregisters the receivers and saves the cache if it changed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must be requested before cacheMap is cleared, because startSaver ignores a null
        // map.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached so that a map still held in the static registry no longer
            // calls back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called when all clients have disconnected from a particular interface
     * published by the service.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return Return true if you would like to have the service's
     * {@link #onRebind} method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /** Asks the AudioCacheUpdater to mark a downloaded item in the given cache file. */
    private static void startAudioCacheUpdater(AudioCacheService c, String filename, String key, String path, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                Intent i = new Intent("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, c.getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                    // All extras from the downloader broadcast, including AUTOPLAY and
                    // AUTOPLAY_INTENT, are passed on. AudioCacheUpdaterReceiver later reads them
                    // from the SAVED result.
                    i.putExtras(intent.getExtras());
                }
                // Add the cache filename
                i.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUDIO_CACHE_FILENAME", filename);
                // Add the item key
                i.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.KEY", key);
                // Add the path of the downloaded file
                i.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.PATH", path);
                ContextCompat.startForegroundService(c, i);
            }
        }
    }

    /**
     * Register a cache for use
     *
     * @param filename - the filename of the audio cache
     * @param acm - the AudioCacheMap
     */
    static public void registerCache(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0) {
            // The registry is static, so cache maps outlive any one service instance. It is a
            // ConcurrentHashMap, so the savers and loaders can read it safely while the service
            // writes.
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (acm != null) {
                    audioCacheMaps.put(filename, acm);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieve a cache
     *
     * @param filename - the filename of the audio cache
     * @return the AudioCacheMap
     */
    static public AudioCacheMap getRegisteredCache(String filename) {
        AudioCacheMap m = null;
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                m = audioCacheMaps.get(filename);
            }
        }
        return m;
    }

    /** Remembers that the given cache file doesn't exist. */
    static private void setNotFound(Context c, String f) {
        if (f != null && f.length() > 0) {
            SharedPreferences p = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    // Preference keys are "notfound_" plus the cache filename. For example, a file
                    // named a.cache gives "notfound_a.cache". Nothing shown here ever clears the
                    // flag.
                    e.putBoolean("notfound_" + f, true);
                    e.apply();
                }
            }
        }
    }

    /** Starts the AudioCacheSaver for the given file and map. */
    private void startSaver(String f, AudioCacheMap acm) {
        Intent saver;
        if (f != null && f.length() > 0 && acm != null) {
            // Only one save per filename runs at a time. A repeated request while saverFilename is
            // still set is dropped until the saver's SAVED, CANCELLED or ERROR broadcast clears
            // it.
            if (!f.equals(saverFilename)) {
                saver = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, presumably so
                // the saver can find it through getRegisteredCache.
                registerCache(f, acm);
                saver.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", f);
                saverFilename = f;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /** Makes the registered cache for the file current, or creates and loads a new one. */
    private void setCurrentCache(String f, boolean merge) {
        // When no map is registered for the file, an empty one is made current at once and a
        // loader is started. Items are then filled in when LOADED arrives.
        AudioCacheMap acm = getRegisteredCache(f);
        if (acm == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);
            cacheMap.statusListener = statusListener;
            registerCache(f, cacheMap);
            startLoader(f);
        } else {
            acm.deleteListener = cacheListener;
            acm.statusListener = statusListener;
            // With merge set, the entries in the map that was current are folded into the
            // registered map, which then becomes current. The old map object is no longer used by
            // the service.
            if (merge && cacheMap != null && acm != cacheMap) {
                acm.merge(cacheMap);
            }
            cacheMap = acm;
        }
        // currentFilename changes even while the load is still running, so the LOADED broadcast
        // for f will match.
        currentFilename = f;
    }

    /** Merges the registered cache of the given file into the current one and deletes the file. */
    static boolean mergeCacheFile(AudioCacheService c, String file) {
        boolean rslt = false;
        if (file != null && file.length() > 0) {
            // The current file is never merged into itself.
            if (!file.equals(c.currentFilename)) {
                AudioCacheMap acm = getRegisteredCache(file);
                if (acm != null) {
                    rslt = true;
                    if (acm != null) {
                        acm.deleteListener = c.cacheListener;
                        acm.statusListener = c.statusListener;
                        // Merge direction: the current map's entries are folded into the loaded
                        // map, and the loaded map then takes over as the current cache under
                        // currentFilename.
                        if (acm != c.cacheMap && c.cacheMap != null) {
                            acm.merge(c.cacheMap);
                        }
                        c.cacheMap = acm;
                        registerCache(c.currentFilename, c.cacheMap);
                    }
                    File cacheFile = c.getFileStreamPath(file);
                    String fn = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onResult(boolean success) {
                            }
                        }).execute(fn);
                    }
                    // Add a flag to prevent it from being loaded again
                    setNotFound(c, file);
                    // Remove from the map
                    if (file != null && file.length() > 0) {
                        if (audioCacheMaps != null) {
                            audioCacheMaps.remove(file);
                        }
                    }
                }
            }
        }
        return rslt;
    }

    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean isChangedSinceSave() {
        // Compares wall-clock times in milliseconds. Two events in the same millisecond, or a
        // clock set backwards, can hide a change.
        return lastChangeTime > lastSaveTime;
    }

    /** Broadcasts status changes of cache items. */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            Intent broadcastIntent;
            // Every status change marks the cache as dirty, and that is what saveIfChanged checks.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast changes in status so that UI may update icons, etc
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /** Reports the result of deleting cached files. */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String from, String to, boolean rslt) {
            if (rslt) {
                AudioCacheService.this.broadcastDeleted(from, to);
            } else {
                AudioCacheService.this.broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /** The cache map */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);

    private void broadcastAlreadyInCache(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add URL to the Intent
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", url);
        // Add the path to the file
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Tells us if there's a download request pending for this key
     *
     * @param key - the URL of the file to download
     * @return true if there's a pending download request
     */
    boolean isPending(String key) {
        boolean rslt = false;
        if (pendingDownloads != null && key != null) {
            rslt = pendingDownloads.contains(key);
        }
        return rslt;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /** Returns the last segment of a file path. */
    static String getFileName(String fpn) {
        String fn = "";
        if (fpn != null) {
            int i = fpn.lastIndexOf('/');
            // A backslash is looked for only when there is no forward slash. For example, "a/b\\c"
            // gives "b\\c" and "a\\b" gives "b".
            if (i < 0) {
                i = fpn.lastIndexOf('\\');
            }
            fn = (i >= 0) ? fpn.substring(i + 1) : fpn;
        }
        return fn;
    }

    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }


    /**
     * Starts the AudioCacheLoader for the given file.
     */
    void startLoader(String file) {
        Intent loader = null;
        if (file != null && file.length() > 0) {
            // Only one load per filename runs at a time. loaderFilename stays set until a matching
            // loader broadcast clears it.
            if (!file.equals(loaderFilename)) {
                loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", file);
                loaderFilename = file;
                startService(loader);
                // This load fulfils any queued next load for the same file, so the queue entry is
                // dropped.
                if (file.equals(nextFilename))
                    nextFilename = "";
            }
        }
    }

    public void setItemValue(String key, int duration) {
        if (cacheMap != null) {
            cacheMap.setValue(key, duration);
        }
    }

    public void setItemValue(String key, int duration, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setValue(key, duration, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    void broadcastDownloaded(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add URL to the Intent
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", from);
        // Add the path to the file
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Start a download in a background thread
     * @param f - A String holding the URL to download
     * @return true if it started, otherwise false
     */
    public boolean download(String f) {
        return startDownload(f, false, false, null);
    }

    /**
     * Start a download in a background thread
     * @param f - A String holding the URL to download
     * @param overwrite - if existing file should be overwritten
     * @param autoPlay if true, the "autoplay" extra will be set and the player will be started
     * when the download succeeds.
     * @param autoPlayIntent - PendingIntent to be sent when the download succeeds
     * @return true if it started, otherwise false
     */
    public boolean startDownload(String f, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean rslt = false;
        Intent fileDownloaderIntent = null;
        // Make sure there isn't already a request pending
        if (isPending(f)) return true;
        if (cacheMap != null) {
            if (f != null && f.length() > 0) {
                // If the file is already in the cache, don't reload it
                if (!overwrite && cacheMap.isInCache(f)) {
                    String to = cacheMap.getCachePath(f);
                    if ((new File(to)).exists()) {
                        cacheMap.setStatus(f, CacheItem.Status.READY);
                        broadcastAlreadyInCache(f, to);
                        return true;
                    }
                    // If it doesn't exist, go ahead and download it.
                }
                // When storage isn't available, nothing is queued and the method returns false.
                if (StorageUtil.isAvailable()) {
                    // Set status to QUEUED to provide some feedback on the UI
                    cacheMap.setStatus(f, CacheItem.Status.QUEUED);
                    // Make sure the dir exists
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // Start downloader in background
                    String to = cacheMap.makeCachePath(f);
                    // The path is stored in the map before the downloader starts. The TO_PATH
                    // extra is then read back from the map, so both agree.
                    cacheMap.setPath(f, to);
                    fileDownloaderIntent = new Intent(this, FileDownloader.class);
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", f);
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH", cacheMap.getCachePath(f));
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.ACCEPT_HEADER", "audio/*");
                    // The autoplay parameters
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY", autoPlay);
                    // The downloader echoes this filename back in its broadcasts.
                    // FileDownloaderReceiver compares it with currentFilename to route the result.
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TIMESTAMP", System.currentTimeMillis());
                    // The PendingIntent the client wants executed when the file downloads
                    if (autoPlayIntent != null)
                        fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    // Never overwrite an existing file
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.OVERWRITE", false);
                    // Add the MIME types we aren't willing to accept
                    // (e.g. text/html for errors from websites).
                    ArrayList<String> l = new ArrayList<String>();
                    l.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.UNACCEPTABLE_MIME_TYPES", l);
                    // Show the foreground notification, counted once per queued download
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(fileDownloaderIntent);
                    // The key is added only after startService, so a failed or skipped start
                    // leaves nothing pending.
                    addPendingDownload(f);
                    rslt = true;
                }
            }
        }
        return rslt;
    }

    public String getCacheDirectory() {
        String rslt = "";
        if (cacheMap != null) {
            rslt = cacheMap.getDirectory();
        }
        return rslt;
    }

    void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add URL to the Intent
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", from);
        // Add the path to the file
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Cancels a queued or running download. */
    public void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(url);
                // Only queued or downloading items are sent to the downloader for cancelling. For
                // any other status this does nothing.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent fileDownloaderIntent = new Intent("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    // Add URL to the Intent
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", url);
                    // Add the current time stamp in ms
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TIMESTAMP", System.currentTimeMillis());
                    fileDownloaderIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(fileDownloaderIntent);
                }
            }
        }
    }

    /**
     * Delete a file from the cache
     * @param f - the URL of the file to delete
     * @return true if the request started, otherwise false
     */
    public boolean deleteCache(String f) {
        boolean rslt = false;
        if (cacheMap != null) {
            if (f != null && f.length() > 0) {
                if (StorageUtil.isAvailable()) {
                    if (cacheMap.isInCache(f)) {
                        rslt = true;
                        final String url = f;
                        final AudioCacheMap map = cacheMap;
                        final String path = cacheMap.getCachePath(f);
                        // Kill the file
                        if (path != null && path.length() > 0) {
                            File zombie = new File(path);
                            if (zombie.exists()) {
                                // Delete the file on a background thread and notify if unable
                                new FileDeleter(
                                        new FileDeleter.Callback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    // The flag and status are reset only after the file
                                                    // is really gone. A failed delete leaves the entry
                                                    // marked as cached and broadcasts an error.
                                                    map.setFlag(url, false);
                                                    map.setStatus(url, CacheItem.Status.READY);
                                                    broadcastDeleted(url, path);
                                                } else {
                                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }).execute(path);
                            } else {
                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                            }
                        }
                    }
                }
            }
        }
        return rslt;
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the path to the file
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the given cache file in order to merge it into the current cache and delete it.
     */
    public void mergeAndDeleteFile(String file) {
        // file must not be null; a null file throws here.
        if (file.length() > 0) {
            boolean notFound = false;
            // If we already know the file doesn't exist, skip it
            if (file.length() > 0) {
                SharedPreferences p = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (p != null) {
                    notFound = p.getBoolean("notfound_" + file, false);
                }
            }
            // Make sure we're not trying to load the cache from the current file
            if (!notFound && !file.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", file);
                loader.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    void broadcastErrorFor(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add detailed message for Toast display, if set...
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.ERROR_MESSAGE", errorMessage);
        // Add the path to the file
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches the service to the cache stored in the given file.
     */
    public void setCurrentFile(String file) {
        // file must not be null. An empty file leaves the current cache unchanged.
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(file, true);
                    return;
                }
                // The outgoing cache is registered and saved under its own name before the switch,
                // so a later return to that file can reuse it.
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            setCurrentCache(file, false);
        }
    }

    void broadcastLoaded(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the filename
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the filename
        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    public String getCacheFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheFilePath(key);
        }
        return "";
    }

    /**
     * BroadcastReceiver for whenever the cache loads from a file
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Default constructor.
         */
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merge = false;
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    merge = intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCacheFile(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only pay attention when the filename matches the current file
                        setCurrentCache(filename, true);
                        if (filename.equals(nextFilename))
                            nextFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                // A missing file in merge mode is only remembered, not reported, because the merge
                // source is optional.
                if (intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.MERGE_AND_DELETE", false);
                // Load errors in merge mode are silent. Only errors for the load this service is
                // tracking are broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for whenever the Saver saves to a file
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Default constructor.
         */
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                // Broadcasts for a save other than the one in flight are ignored, so lastSaveTime
                // only moves for the tracked file.
                if (filename != null && filename.equals(saverFilename)) {
                    // lastSaveTime is when the save started, so a change made while the save was
                    // running still compares as newer, and isChangedSinceSave sees it.
                    lastSaveTime = saveStartTime;
                    // Broadcast the event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add the filename
                    broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    saverFilename = "";
                    // Start the next loader if there is one
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Broadcast the event
                    broadcastCancelled(filename);
                    saverFilename = "";
                    // Start the next loader if there is one
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    // Start the next loader if there is one
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for results of the AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Default constructor.
         */
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Don't bother raising an error
                        }
                    }
                }
                // A key is only pending if this service started or saw the download. In that case
                // it releases one foreground slot. Otherwise this service never counted it, and
                // only the broadcast is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for events of the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Default constructor.
         */
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String updaterFn = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUDIO_CACHE_FILENAME");
            // A download counts as belonging to the current cache only when the cache filename
            // sent with the request equals currentFilename now. A null extra, or a switch of file
            // since the request was sent, makes this false, so the handlers below fall back to
            // cacheMap.isTracked(key).
            boolean isForCurrentCache = updaterFn != null && updaterFn.equals(currentFilename);
            if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI");
                // Make sure it was for us and the cache keys aren't for another file!
                if (key != null && key.length() > 0) {
                    // Events for keys that neither belong to the current cache file nor are
                    // tracked by cacheMap are ignored. This keeps one cache file's downloads from
                    // adding entries to another.
                    if (isForCurrentCache || cacheMap.isTracked(key)) {
                        String to = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        // Broadcast an event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add URL to the Intent
                        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI", key);
                        // Add the path to the file
                        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH", to);
                        // Send the Intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI");
                // Make sure it was for us and the cache keys aren't for another file!
                if (key != null && key.length() > 0) {
                    boolean partOfCurrentCache = isForCurrentCache || cacheMap.isTracked(key);
                    if (partOfCurrentCache) {
                        String to = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Don't bother raising an error
                                }
                            }
                        }
                        // Taken before the key is removed from pendingDownloads, so it still shows
                        // whether this download owned a foreground slot. Without it the count
                        // below would never drop for this download.
                        boolean isPending = isForCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, to);
                        if (isPending) {
                            // foregroundCount goes up once per started download in
                            // showForegroundNotification. Each finished, cancelled or failed
                            // download takes one away, and only the last of them saves the cache
                            // and removes the notification. For example, after two startDownload
                            // calls the count is 2: the first DOWNLOADED leaves 1 and the
                            // notification stays, the second leaves 0 and stops it.
                            if (--foregroundCount <= 0) {
                                // Clamped at zero so that extra end events, e.g. both a downloader
                                // and an updater event for the same key, can't drive the count
                                // negative. A negative count would keep later downloads from ever
                                // stopping the foreground state.
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Merge the downloaded file into the cache file it was
                    // requested for, when that isn't the current one
                    if (!isForCurrentCache) {
                        String to = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH");
                        startAudioCacheUpdater(AudioCacheService.this, updaterFn, key, to, intent);
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI");
                // Make sure it was for us and the cache keys aren't for another file!
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isForCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Is it a part of the current cache?
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean isPartOfCurrentCache = isForCurrentCache || cacheMap.isTracked(key);
                    if (isPartOfCurrentCache) {
                        long progressBytes = intent.getLongExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.TO_PATH");
                        String fn = ((to != null) ? AudioCacheService.getFileName(to) : "");
                        Notification n = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FROM_URI");
                // Make sure it was for us and the cache keys aren't for another file!
                if (key != null && key.length() > 0) {
                    boolean isPartOfCurrentCache = isForCurrentCache || cacheMap.isTracked(key);
                    if (isPartOfCurrentCache) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // Alert the user...
                        String message = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error message goes in the FILE extra
                            broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isForCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
