/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in SharedPreferences, so static helpers such as isLoading can read progress without the service
 * instance. A loaded or expanded playlist is kept in a static field, which later expand and save
 * requests read. Cancel requests are caught in onStartCommand on the main thread: they flag the
 * running loader or expander instead of waiting in the queue.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to load and expand a playlist in the background.  Also
 * responsible for saving the playlist to local storage.
 */
public class Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager extends IntentService {

    /**
     * Request actions for onHandleIntent; the EXTRA_ keys below carry their parameters.
     * ACTION_LOAD is package-visible so createLoadIntent and callers can use it.
     */
    static final String ACTION_LOAD = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

    /**
     * Default cache age limit, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread; volatile makes those writes visible across the threads.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and static caller in the process; onHandleIntent sets it after a
     * successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Preference key for the persisted status; readStatus and putStatus must use the same
     * preferences file name for it to be found.
     */
    private static final String STATUS_KEY = "STATUS";

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Create an intent to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent naming this class, so the request reaches this service.
        Intent result = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A limit of 0 turns off the age check in loadPlaylist, so the stored file is accepted
        // whatever its age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Load a playlist.
     *
     * @param filename the file to be loaded
     *
     * @return a playlist or null if no playlist could be loaded
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliseconds)
    {
        // Returns null when the file is stale, missing, failed or cancelled; the status set here
        // tells onHandleIntent which case it was.
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {

                long currentTimeMilliseconds = System.currentTimeMillis();

                this.playlistStore.load(this, filename);

                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) { // If loading was neither cancelled nor failed

                    // Age of the stored data, measured from the time taken just before load; for
                    // example, data stamped one hour earlier gives 3600000 ms, which is under the
                    // one-day default and counts as fresh.
                    long cacheAge = currentTimeMilliseconds - this.playlistStore.timestamp;

                    // A negative age means a timestamp later than now, and it is treated as stale
                    // like data older than the limit; a limit of 0 or less skips both tests.
                    if (maxAgeMilliseconds > 0 && (cacheAge < 0 || cacheAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        // Only fresh data is turned into a Playlist and passed to AudioService;
                        // stale data leaves the result null.
                        result = playlistStore.toPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (this.playlistStore.hasFailed()) {
                    // A cancelled load sets no status here, so status stays LOADING until
                    // onHandleIntent sees the cancellation and records CANCELLED_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status; UNKNOWN is returned when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                // The stored string must be a PlaylistStatus constant name, since valueOf throws
                // IllegalArgumentException for any other name.
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {

        return "com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and reports SAVED or an error; a null playlist or a null or
     * empty name fails before any store is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);

            // A new loader wraps the playlist for writing and replaces any loader left from an
            // earlier load, so a later cancel flags this save.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);

            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; callers set the status before broadcastError
     * because that broadcast sends the field's current value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.example.audioapp.Audioplayer_1615344776_7a2fd7fc6c.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the request goes on.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so receivers can tell which failure occurred;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager() {
        super("Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager");
    }

    /**
     * The static status checks read SharedPreferences, so they reflect the last status written by
     * any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        // An expand request can end with a save (saveAfterExpanding), so EXPANDING is counted as
        // saving too.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and the helpers uses it, and
        // onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop loading
        if ((this.status != PlaylistStatus.SAVING) && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop building
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs in a worker thread.
     *
     * @param intent the requested action
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Only pay attention to a limited set of actions
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first, so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, which disables the age check; the one-day limit
                // applies only to intents built without this extra.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation can come from three places: the flag set in onStartCommand, the
                    // loader's state, or a running expander. Any of them turns the result into
                    // CANCELLED_LOADING, even if a playlist was loaded.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stores the result in the static field so later EXPAND and SAVE
                                // requests use it.
                                this.loadedPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // The status extra tells receivers why nothing loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    EXTRA_STATUS,
                                    this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expanding needs a playlist already loaded in this process; without one the
                // request ends with ERROR_EXPANDING and no id.
                final Playlist loadedPlaylist = this.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    // Each id must name a string-array resource; the 0 default is not a valid
                    // resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only if the flag is set and the name is not empty; a null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else {

                        if (loadedPlaylist != null) {

                            Resources resources = this.getResources();
                            if (resources != null) {

                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                // The expanded playlist keeps the loaded playlist's id, name,
                                // author, artwork, description and genre, and takes its tracks
                                // from the four resource arrays.
                                this.playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                                if (this.playlistBuilder != null) {

                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    this.playlistBuilder.author = loadedPlaylist.author;
                                    this.playlistBuilder.artwork = loadedPlaylist.artwork;
                                    this.playlistBuilder.description = loadedPlaylist.description;
                                    this.playlistBuilder.genre = loadedPlaylist.genre;

                                    playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that reaches the expander during build wins over any result, so no
                    // EXPANDED broadcast or save follows.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else {

                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // Notify the AudioService that the playlist has been expanded
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one in the static
                                // field, so a later SAVE writes the expanded version.
                                this.loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filenameToSave);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        }
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or the
                // name is null or empty.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist loadedPlaylist = this.getLoadedPlaylist();

                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(loadedPlaylist, filenameToSave);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing more to do here - handled in onStartCommand()
            }
        }
    }

    /**
     * Intercepts the request to cancel rather than let it be queued.
     *
     * @param intent the requested action
     * @param flags flags for this request
     * @param startId a unique ID for this request
     * @return the result of the super method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, not after queued work, so a load or
        // expand in progress can be flagged at once; the intent is still passed to super and later
        // reaches onHandleIntent, which does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            // Stop loading
            if (this.playlistStore != null)
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop expanding
            if (this.playlistBuilder != null)
            {
                this.playlistBuilder.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
