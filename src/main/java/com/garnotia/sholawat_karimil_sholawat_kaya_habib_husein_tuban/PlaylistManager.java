/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in a field and also commits it to shared preferences, so the static getStatus
 * helpers can read it from any context. The playlist from the last successful load or expand sits
 * in the static currentPlaylist, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, where it flags
 * the running loader or expander and the cancelled field that the worker checks between stages.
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

public class PlaylistManager extends IntentService
{
   
	/**
	 * Static, so it outlives a single service instance; written by a successful load or expand and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
    /**
     * UNKNOWN until the first setStatus call; volatile because onDestroy on the main thread reads
     * it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread is using it; holds the loader from the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; later LOAD requests also check its cancelled state after loading.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;
    
    /**
     * Created in onCreate, so no broadcast helper can run before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    
    public PlaylistManager()
    {
        // The string passed to super names the worker thread.
        super("Audioplayer_1615299029_2b8d7abda3_PlaylistManager");
	}

    public static String getPackagePrefix()
    {
        return "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.";
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; the file name and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Reads the last status persisted by a running or finished manager.
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status was ever stored; stored strings come from saveStatus as
        // enum names, so they round-trip through valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the preference once, so both comparisons test the same stored value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error; on cancel it leaves status at
     * LOADING for onHandleIntent to overwrite with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMS)
    {
        Playlist playlist;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader.
        loader = new Playlist.PlaylistLoader();
        playlist = null;
        if(loader == null) 
            return playlist;
        try {
        	
        	// Taken before the load, so the age is measured from when the request started.
        	long time = System.currentTimeMillis();
        	
            loader.load(this, filename);
            
            if(loader.isCancelled())
            {
            	return playlist;
            }
            if(loader.hasFailed())
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	return playlist;
            }

            // Example with the 24-hour default of 86,400,000 ms: time 10,000,000 and timestamp
            // 9,000,000 give age 1,000,000, which is kept; a timestamp after time gives a negative
            // age and STALE; maxAgeInMS 0 skips the check entirely.
            long ageInMS = time - loader.timestamp;
            if(maxAgeInMS > 0L && (ageInMS < 0L || ageInMS > maxAgeInMS))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            playlist = loader.toPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears about the playlist before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        
        } catch(FileNotFoundException notfound) {
	        setStatus(PlaylistStatus.NOT_FOUND);
	    } catch(IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
        
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null or empty name or a null playlist fails at once with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Wraps the playlist in a loader that writes it, and keeps it in the field so onDestroy
        // and CANCEL can see it.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        	return;
        
        try {
            
            loader.save(this, fileName);
            
            // SAVED is set before the broadcast so receivers that call getStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            
            broadcastPlaylistSaved(fileName);
            
        } catch(IOException e) {

        	e.printStackTrace();
        	
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first and then the preferences, so broadcasts from this instance and
     * getStatus from other contexts agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences;
        preferences = getSharedPreferences("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is readable through getStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The max age of 0 disables the staleness check in loadPlaylist; intents without this extra
     * fall back to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while status is SAVING, so a save in progress is not cut off
        // when the service is destroyed.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
            
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and leaves the stored status unchanged.
        if(intent == null)
            return;
            
        String action = intent.getAction();
        
        if("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the file name is checked, so getStatus reports it for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME");
            
            // Default is 60 × 60 × 24 × 1000 = 86,400,000 ms (one day) when the extra is absent.
            long maxAgeInMS = intent.getLongExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L * 60L * 24L * 1000L);
            
            Playlist playlist = null;
            
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                
                broadcastError(filename, null);
                
                return;
            }
            
            // A null result here means loadPlaylist has already set the reason in status, unless
            // the load was cancelled.
            playlist = loadPlaylist(filename, maxAgeInMS);
            
            // Cancellation outranks a successful load: the loaded playlist is dropped and
            // currentPlaylist is left as it was.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                
                broadcastError(filename, null);
                
                return;
            }
            
            if(playlist != null)
            {
            	if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    
                    broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers know why nothing loaded.
                broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME", filename);
                
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            
        } else 
        if("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPANDING is stored even when there is no current playlist; the else branch then
            // replaces it with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                // Each extra is a resource id for a string array; the four arrays are passed to
                // addTracks together.
                int fileIds = intent.getIntExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleIds = intent.getIntExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionIds = intent.getIntExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeIds = intent.getIntExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is true and the name is not empty; a null name
                // passes this test, but savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                Playlist expandedPlaylist = null;
                String files[];
                String titles[];
                String descriptions[];
                String trackTypes[];
                
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlist.id);
                
                } else
                if(playlist != null)
                {
                    Resources res = getResources();
                    
                    if(res != null)
                    {
                        // The new expander takes only the id and name; the lines below copy the
                        // rest of the metadata so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        
                        if(expander != null)
                        {
                        	files = res.getStringArray(fileIds);
                            titles = res.getStringArray(titleIds);
                            descriptions = res.getStringArray(descriptionIds);
                            trackTypes = res.getStringArray(trackTypeIds);
                            
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }
                
                // Catches a cancel that arrived during addTracks or build, before EXPANDED could
                // be reported.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                if(expandedPlaylist != null)
                {
                    // Order is status, AudioService notice, broadcast, then an optional save, so
                    // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if(expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedPlaylist;
                        
                        broadcastIntent.putExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                
                } else 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, playlistId);
                }
            
            } else 
            {
                // Reached when no playlist was loaded or set; the error broadcast has neither a
                // file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                broadcastError(null, null);
            }
        
        } else 
        if("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again unless its input checks fail first.
            setStatus(PlaylistStatus.SAVING);
            
            savePlaylist(currentPlaylist, intent.getStringExtra("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME"));
        
        } else 
        if("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.CANCEL".equals(action));
    }
    
    // Cancel requests are handled here, before queueing, so they can interrupt the running work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
    	// flags set here are seen by the work already running.
    	if(intent != null && "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615299029_2b8d7abda3.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            
        	if(loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            
            // stopSelf leads to onDestroy, which again cancels any loader or expander still
            // active; the CANCEL intent still goes to super and is queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
                
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
