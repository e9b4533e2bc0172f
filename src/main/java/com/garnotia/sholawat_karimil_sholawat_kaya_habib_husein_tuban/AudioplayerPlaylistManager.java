/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a playlist file through a PlaylistLoader and, if it passes the age check,
 * makes it the current playlist. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. Each status change goes both
 * to a volatile field and to a shared-preferences entry, so other components can poll it through
 * the static helpers. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * service, loader and expander while queued work may still be running.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; CANCEL is also checked in onStartCommand so it
     * takes effect as soon as it arrives.
     */
    private static final class Action {
        static final String LOAD = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.action.CANCEL";
    }

    /**
     * Actions of the local broadcasts sent on each outcome; ERROR carries the status name and,
     * when known, the filename or playlist id.
     */
    private static final class Broadcast {
        static final String PLAYLIST_SAVED = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ERROR = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.broadcast.ERROR";
        static final String PLAYLIST_LOADED = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }

    /**
     * Extra keys for request intents and outgoing broadcasts: FILENAME appears in both, STATUS and
     * PLAYLIST_ID only in broadcasts, and the rest only in requests.
     */
    private static final class Extra {
        static final String FILENAME = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.STATUS";
        static final String PLAYLIST_ID = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.PLAYLIST_ID";
        static final String FILES_RES_ID = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * 86,400,000 ms is 24 hours; used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;
    private static final int INVALID_RESOURCE_ID = 0;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
     * name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns the common prefix of every Action and Broadcast string; the Extra keys do not begin
     * with it.
     */
    public static String getKeyPrefix() {
        return "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager.";
    }

    /**
     * Private preferences file that keeps the status under STATUS_KEY, read by getStatus without a
     * reference to the service.
     */
    private static final String PREFNAME = "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344734_ef26eef0a6.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1615344734_ef26eef0a6_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age is set to 0, and loadPlaylist
     * only checks age when it is above 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Action.LOAD, null, context,
                AudioplayerPlaylistManager.class);

        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * Sent only after save returned without an IOException; it carries the filename but no status.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Needs a non-null playlist and a non-empty filename. Bad input or an IOException from save
     * falls through to ERROR_SAVING and an ERROR broadcast. The new loader is stored in the field,
     * so a CANCEL handled by onStartCommand during the save reaches it.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        if ((null != currentPlaylist)
                && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (null == loader) {
                return;
            } else {
                try {
                    loader.save(
                            AudioplayerPlaylistManager.this,
                            filename);
                    // The success path returns early, so the error code below runs only for bad
                    // input or a caught IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();

                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data passes
     * the age check; every other path returns null. The reason is left in status, except after a
     * cancelled load, where status keeps its earlier value (LOADING when called from
     * onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist pl = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {

                // Taken before load, so the age is measured from when the request started, not
                // from after a slow read.
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    // With maxAge 86,400,000, a timestamp 90,000,000 ms before startTime gives a
                    // difference above maxAge, so STALE. A timestamp after startTime gives a
                    // negative difference and is also STALE. With maxAge 0 or less the check is
                    // skipped.
                    long diffInMillis = startTime - loader.timestamp;
                    if (maxAgeInMillis > 0
                            && (diffInMillis < 0 || diffInMillis > maxAgeInMillis)) {

                        // pl stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with STALE as
                        // its status.
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        pl = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, makes the playlist current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                return pl;
            } catch (FileNotFoundException exception) {

                // FileNotFoundException extends IOException and is caught first, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return pl;

            } catch (IOException exception) {

                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * commit writes before returning; this runs on the worker thread for every status change,
     * since each setStatus call comes from onHandleIntent.
     */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFNAME,
                Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcasts and the stored copy feeds the static helpers, so both are
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored constant name is turned
     * back into a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFNAME,
                Context.MODE_PRIVATE);

        if ((null != prefs) && (prefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * This and the next two predicates read the stored status, not the field, so they show the
     * last status written by any run of this service, even after it stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches this service, and every broadcast method uses
        // this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * IntentService stops once its queue is empty, so this also runs after normal completion. A
     * loader still loading or saving is marked CANCELLED, except while status is SAVING, so a
     * running save is left alone. A running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
             if ((expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Filename and id are added only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extra.STATUS, status.name());
        if (null != filename) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(Extra.PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Intents arrive one at a time in order, so LOAD, EXPAND and SAVE never overlap; a null intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String intentAction = intent.getAction();

            if (Action.LOAD.equals(intentAction)) {

                // Stored first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Extra.FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS);
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                    // A result is reported only if no cancellation was seen on the service flag,
                    // the loader or the expander, all of which onStartCommand sets. Otherwise
                    // status becomes CANCELLED_LOADING even if a playlist was loaded.
                    if (!cancelled
                            && ((null == loader) || (!loader.isCancelled()))
                            && ((null == expander) || (!expander.isCancelled()))) {
                        // The STATUS extra tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (null == pl) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Broadcast.PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(Extra.STATUS,
                                    status.name());

                            broadcastIntent
                                    .putExtra(Extra.FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            if (null != pl) {
                                // Made current before PLAYLIST_LOADED goes out, so a receiver that
                                // calls getCurrentPlaylist on that broadcast gets this playlist.
                                AudioplayerPlaylistManager.setCurrentPlaylist(pl);

                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Broadcast.PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                broadcastIntent
                                        .putExtra(Extra.FILENAME, filename);

                                broadcastIntent.putExtra(Extra.PLAYLIST_ID,
                                        pl.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Action.EXPAND.equals(intentAction)) {

                // Stored before any check, so isExpanding reports true for the whole step.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = AudioplayerPlaylistManager
                        .getCurrentPlaylist();
                if (null == pl) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The source id is kept so the error broadcasts below can name the playlist
                    // that was being expanded.
                    String id = pl.id;

                    Playlist newPlaylist = null;

                    // Each resource id falls back to INVALID_RESOURCE_ID when its extra is
                    // missing.
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID,
                            INVALID_RESOURCE_ID);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID,
                            INVALID_RESOURCE_ID);
                    int descriptionsResId = intent.getIntExtra(
                            Extra.DESCRIPTIONS_RES_ID,
                            INVALID_RESOURCE_ID);
                    int trackTypesResId = intent.getIntExtra(
                            Extra.TRACK_TYPES_RES_ID,
                            INVALID_RESOURCE_ID);

                    String filename = intent.getStringExtra(Extra.FILENAME);

                    // The flag must be set and the filename must not equal the empty string. A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)))
                            && intent.getBooleanExtra(
                            Extra.SAVE_AFTER_EXPANDING, false);

                    // Checked once before building starts; a CANCEL after this point is seen only
                    // through expander.isCancelled() further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (null == pl) {

                    } else {
                        Resources r = this.getResources();
                        if (null == r) {

                        } else {

                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(pl.id,
                                    pl.name);
                            if (null == expander) {

                            } else {

                                String[] filenames = r.getStringArray(filesResId);
                                String[] titles = r
                                        .getStringArray(titlesResId);
                                String[] descriptions = r
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = r
                                        .getStringArray(trackTypesResId);

                                // Metadata is carried over so the expanded playlist keeps the
                                // source's author, genre, description and artwork.
                                expander.author = pl.author;
                                expander.genre = pl.genre;
                                expander.description = pl.description;
                                expander.artwork = pl.artwork;

                                // build is called on what addTracks returns; a null result is
                                // reported below as ERROR_EXPANDING.
                                newPlaylist = expander.addTracks(filenames,
                                        titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over the result: a cancelled expander gives
                    // CANCELLED_EXPANDING even when build produced a playlist.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (null == newPlaylist) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which also becomes
                            // the current one.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (null != newPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Broadcast.PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // As in LOAD, the new playlist becomes current before its
                                // broadcast goes out.
                                AudioplayerPlaylistManager
                                        .setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(Extra.PLAYLIST_ID,
                                        newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after PLAYLIST_EXPANDED is sent, and then moves status
                            // on to SAVING and to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (Action.SAVE.equals(intentAction)) {
                // SAVING is set here and again in savePlaylist. The playlist saved is whichever is
                // current now, so a SAVE queued after a successful EXPAND writes the expanded
                // playlist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(AudioplayerPlaylistManager
                                .getCurrentPlaylist(),
                        intent.getStringExtra(Extra.FILENAME));
            } else if (Action.CANCEL.equals(intentAction)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
     * work that onHandleIntent is doing. The cancelled flag is never reset, so any LOAD or EXPAND
     * still handled by this instance is reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent)
                && (Action.CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader) {
                // Unlike onDestroy, this marks the loader cancelled even while a save is running.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
