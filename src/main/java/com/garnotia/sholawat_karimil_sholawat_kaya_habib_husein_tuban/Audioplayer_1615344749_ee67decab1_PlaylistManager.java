/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each step records a status both in a field and in shared
 * preferences, so other components can poll it through readStatus and the is-helpers without a
 * service instance. The static currentPlaylist links the steps: a load fills it, an expand reads
 * and replaces it, and a save writes it out; an expand can chain straight into a save. A cancel
 * request is caught in onStartCommand, which sets a flag and cancels the active loader or
 * expander, and the worker checks these after its step.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

	public class Audioplayer_1615344749_ee67decab1_PlaylistManager extends IntentService
	{
	    // {{ Intent actions
		private static final String ACTION_LOAD = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.action.CANCEL";
		// }}
		
	    // {{ Broadcast actions
		public static final String BROADCAST_PLAYLIST_LOADED = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_ERROR = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager.broadcast.ERROR";
		// }}

		public static final String EXTRA_FILENAME = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILENAME";
		/**
		 * Largest accepted age of the stored playlist in milliseconds: zero or less turns the age
		 * check in loadPlaylist off, and an absent extra means one day.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_STATUS = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * The four resource ids name string arrays read during ACTION_EXPAND; an absent extra
		 * reads as 0.
		 */
		public static final String EXTRA_FILES_RES_ID = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/**
		 * Honoured only when the file name extra is not the empty string.
		 */
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		// {{ Preferences used to persist the manager's status
		private static final String PREFS_NAME = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.Audioplayer_1615344749_ee67decab1.PlaylistManager";
		/**
		 * setStatus stores the enum name under this key and readStatus parses it back with
		 * valueOf.
		 */
		private static final String PREFS_KEY_STATUS = "STATUS";
		// }}

		private static Playlist currentPlaylist; // The loaded or expanded playlist
		/**
		 * Volatile because onStartCommand and onDestroy run on the main thread while
		 * onHandleIntent writes these fields on the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Holds the most recent loader, made by either loadPlaylist or savePlaylist, so
		 * cancellation and onDestroy act on whichever is current.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		private android.support.v4.content.LocalBroadcastManager broadcastManager;
		/**
		 * Only onStartCommand sets this and nothing in this class clears it, so it holds for the
		 * rest of this instance's life.
		 */
		private volatile boolean cancelled;
		
		// {{ Constructor and static method(s)

		public Audioplayer_1615344749_ee67decab1_PlaylistManager()
		{
			// IntentService uses this name for its worker thread.
			super("Audioplayer_1615344749_ee67decab1_PlaylistManager");
		}
		
		/**
		 * Builds an explicit load intent; a max age of 0 means the stored playlist is accepted
		 * however old it is, which overrides the one-day default in onHandleIntent.
		 */
		static Intent createLoadIntent(final android.content.Context context, final String fileName)
		{
			final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615344749_ee67decab1_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

		/**
		 * Reads the persisted copy, not the field, so callers outside the service can query it; a
		 * missing preferences object or key yields UNKNOWN.
		 */
		static PlaylistStatus readStatus(final android.content.ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS)))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			return status;
		}

		/**
		 * Returns the preferences name with a dot appended, so it is not the exact name passed to
		 * getSharedPreferences here.
		 */
		public static String getPrefsName()
		{
			return PREFS_NAME + ".";
		}
		
		/**
		 * Replaces the playlist that later EXPAND and SAVE intents work on.
		 */
		static void setCurrentPlaylist(final Playlist playlist)
		{
			currentPlaylist = playlist;
		}
		
		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}

		/**
		 * Determine if a playlist is being expanded
		 * 
		 * @param context The context to be passed to readStatus
		 * @return true if the playlist is being expanded, or false if not
		 */
		static boolean isExpanding(final android.content.ContextWrapper context)
		{
			return (readStatus(context) == PlaylistStatus.EXPANDING);
		}
		
		/**
		 * Determine if a playlist is being loaded or expanded
		 * 
		 * @param context The context to be passed to readStatus
		 * @return true if the playlist is being loaded or expanded, or false if not
		 */
		static boolean isLoadingOrExpanding(final android.content.ContextWrapper context)
		{
			final PlaylistStatus status = readStatus(context);
			return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}
		
		/**
		 * Determine if a playlist is being saved or expanded
		 * 
		 * @param context The context to be passed to readStatus
		 * @return true if the playlist is being saved or expanded, or false if not
		 */
		static boolean isSavingOrExpanding(final android.content.ContextWrapper context)
		{
			final PlaylistStatus status = readStatus(context);
			return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}
		
		// }}

		// {{ Service lifecycle and private method(s)

		@Override
		public void onCreate()
		{
			super.onCreate();

			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy()
		{
			// Work still in progress is cancelled, except for saving, which is left to finish.
			if ((status != PlaylistStatus.SAVING) && (loader != null))
			{
				// Only a loader that is still loading or saving is marked cancelled; a finished
				// one is left as it is.
				if ((loader.isLoading()) || (loader.isSaving()))
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
				expander.cancel();
			super.onDestroy();
		}

		/**
		 * Both copies are updated: the field feeds broadcastError and broadcasts, the stored copy
		 * feeds readStatus.
		 */
		private void setStatus(final PlaylistStatus newStatus)
		{
			status = newStatus;
			storeStatus(PREFS_KEY_STATUS, status);
		}

		// Store the status under the given key in the shared preferences
		private void storeStatus(final String key, final PlaylistStatus status)
		{
			final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putString(key, status.name());
					// commit writes synchronously, so the new status is on disk before the
					// broadcast that follows, and a receiver calling readStatus sees it.
					prefsEditor.commit();
				}
			}
		}

		private void broadcastSaved(final String fileName)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		}

		private void broadcastError(final String fileName, final String playlistId)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends whatever status was last set, so callers set the error status before calling
			// this.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (fileName != null)
				intent.putExtra(EXTRA_FILENAME, fileName);
			if (playlistId != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(intent);
		}

		/**
		 * Returns a playlist only when loading succeeded and the data is fresh enough; otherwise
		 * it returns null, leaving status ERROR_LOADING, NOT_FOUND or STALE, or unchanged when the
		 * load was cancelled.
		 */
		private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
		{
			Playlist playlist = null;
			
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				try
				{
					// Taken before loading starts, so the age is measured from the start of the
					// load.
					final long now = System.currentTimeMillis();
					loader.load(this, fileName);
					if (loader.isCancelled())
						;// loading was cancelled - playlist = null;
					else if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					else
					{
						final long age = now - loader.timestamp;
						// For example, with maxAgeMillisecs 86400000 and a timestamp two days old,
						// age is 172800000, which exceeds the limit, so the status is STALE and
						// null is returned; a timestamp in the future gives a negative age and is
						// also STALE unless the limit is zero or less.
						if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
						{
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before onHandleIntent broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
							setStatus(PlaylistStatus.STALE);
					}
				}
				catch (final java.io.FileNotFoundException fnf)
				{
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (final java.io.IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}

		@Override
		public int onStartCommand(final Intent intent, final int flags, final int startId)
		{
			// Runs on the main thread, so it can act while the worker is still inside
			// onHandleIntent; the cancel intent is still queued afterwards and reaches
			// onHandleIntent, where it does nothing.
			if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
			{
				// A cancel request is handled here rather than in onHandleIntent so
				// that the work in progress can be cut short.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
			// The superclass call is still made so the intent is queued and IntentService keeps
			// its start-id bookkeeping.
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		protected void onHandleIntent(final Intent intent)
		{
			if (intent != null)
			{
				Intent broadcastIntent;
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The one-day default applies only when the extra is absent; createLoadIntent
					// always supplies 0.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
					// A missing or empty name is reported as ERROR_LOADING without any attempt to
					// load.
					if ((fileName == null) || ("".equals(fileName)))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
						// A cancel can arrive at any point, so the flag, the loader and the
						// expander are all checked; this outcome overrides whatever status
						// loadPlaylist set.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
						else
						{
							if (playlist == null)
							{
								// Playlist could not be loaded.
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded: NOT_FOUND,
								// STALE or ERROR_LOADING.
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							else
							{
								// Playlist was loaded and will be broadcast.
								if (playlist != null)
								{
									broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static reference is set before the broadcast, so
									// receivers calling getCurrentPlaylist see the new playlist.
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
						}
					}
				}
				else if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					
					// Expand the current playlist
					final Playlist currentPlaylist = getCurrentPlaylist();
					if (currentPlaylist != null)
					{
						Playlist expandedPlaylist = null;
						final String playlistId = currentPlaylist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent.getStringExtra(EXTRA_FILENAME);
						// A null file name passes this test; savePlaylist then rejects it and
						// reports ERROR_SAVING.
						final boolean saveAfter = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
						}
						else if (currentPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the current playlist's id, name and
								// metadata, and the tracks from the four resource arrays are added
								// to it.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.genre = currentPlaylist.genre;
									expander.author = currentPlaylist.author;
									expander.artwork = currentPlaylist.artwork;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						
						if ((expander != null) && (expander.isCancelled()))
						{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, playlistId);
						}
						else if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The service receives the expanded playlist before the static reference
							// is switched to it.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1615344749_ee67decab1_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving goes through savePlaylist, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfter)
								savePlaylist(expandedPlaylist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						// No current playlist to expand.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action))
				{
					// savePlaylist sets SAVING again itself; setting it here also covers the case
					// where savePlaylist rejects its input.
					setStatus(PlaylistStatus.SAVING);
					final Playlist currentPlaylist = getCurrentPlaylist();
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, fileName);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// Handled in onStartCommand(), so that a cancel request
					// can cut short what is being done
				}
			}
		}

		/**
		 * On success it sets SAVED and broadcasts the file name; a null playlist, a null or empty
		 * name, or an IOException ends in ERROR_SAVING and an error broadcast. Because the status
		 * stays SAVING while the loader runs, onDestroy leaves it running.
		 */
		private void savePlaylist(final Playlist playlist, final String fileName)
		{
			boolean savedAllowed = false;
			
			if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
			{
				savedAllowed = true;
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					try
					{
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fileName);
					}
					catch (final java.io.IOException ioe)
					{
						ioe.printStackTrace();
						savedAllowed = false;
					}
				}
				else
					return;
			}
			
			if (!savedAllowed)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}

		// }}
	}
