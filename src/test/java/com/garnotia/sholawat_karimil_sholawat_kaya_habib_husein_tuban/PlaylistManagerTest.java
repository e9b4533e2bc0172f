/*
 * Drives the playlist services under Robolectric by starting them with intents, letting Host
 * deliver each recorded start and run the main looper, and then reading the local broadcasts they
 * send back. setUp clears the static current playlist, builds a fresh Host and registers one
 * listener for the PlaylistManager result broadcasts. tearDown destroys the services, so no
 * receiver outlives its test. The tests cover load, expand, save and cancel, and two of them loop
 * over MANAGERS to check that all four services answer alike.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are named as the service's prefix followed by "action." or
     * "broadcast.", so LOAD becomes the prefix plus "action.LOAD".
     */
    private static final String ACTION = PlaylistManager.getPackagePrefix() + "action.";
    private static final String BROADCAST = PlaylistManager.getPackagePrefix() + "broadcast.";
    /**
     * Written out as a literal rather than built from a prefix getter like ACTION and BROADCAST
     * above.
     */
    private static final String EXTRA = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.";
    /** Each playlist service: its class, its action and broadcast prefix, its extra prefix. */
    private static final Object[][] MANAGERS = {
            {PlaylistManager.class, PlaylistManager.getPackagePrefix(), EXTRA},
            {AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getKeyPrefix(),
                    "com.example.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra."},
            {Audioplayer_1615344749_ee67decab1_PlaylistManager.class, Audioplayer_1615344749_ee67decab1_PlaylistManager.getPrefsName(), EXTRA},
            {Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.class, Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.getActionPrefix(),
                    "com.example.audioapp.PlaylistManager.extra."}};

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private List<Intent> received;

    @Before
    public void setUp()
    {
        // The current playlist is static and survives from one test to the next, so it is reset
        // here; expandWithoutCurrentPlaylistFails depends on it being null.
        PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // The one list gathers all five result broadcasts in the order they arrive, so a test can
        // await several of them one after another.
        received = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown()
    {
        host.destroy();
    }

    /**
     * Index i of each of the four arrays makes up track i, so track 1 has the url ending in b.mp3,
     * the title "B" and the subtitle "b".
     */
    private Playlist expanded()
    {
        return new Playlist.PlaylistExpander("id", "name").addTracks(new String[] {"https://example.com/a.mp3", "https://example.com/b.mp3"},
                new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio/mpeg", "audio/mpeg"}).build();
    }

    private Intent intent(String action, String fileName)
    {
        // An explicit intent to PlaylistManager; a null fileName leaves out the FILENAME extra,
        // which the SAVE and CANCEL tests rely on.
        Intent intent = new Intent(ACTION + action, null, app, PlaylistManager.class);
        if(fileName != null)
            intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private Intent expandIntent(String fileName)
    {
        // SAVE_AFTER_EXPANDING makes the expand also write the result to fileName, which
        // expandThenSaveWritesAFileThatLoadReads then loads back.
        return withTrackArrays(intent("EXPAND", fileName), EXTRA).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Takes the extra prefix as an argument because the managers read their extras under different
     * prefixes; the extras hold the resource ids of the four track arrays, not their contents.
     */
    private static Intent withTrackArrays(Intent intent, String extra)
    {
        return intent.putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void loadOfSavedFileGivesTheSameTracks() throws Exception
    {
        new Playlist.PlaylistLoader(expanded()).save(app, "saved.json");
        app.startService(PlaylistManager.createLoadIntent(app, "saved.json"));

        // await gives up after ten seconds and returns null, so a missing broadcast fails here
        // with a NullPointerException rather than hanging.
        assertEquals("saved.json", host.await(received, BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("name", loaded.name);
        assertEquals(2, loaded.tracks.size());
        assertEquals("https://example.com/b.mp3", loaded.tracks.get(1).url);
        assertEquals("B", loaded.tracks.get(1).title);
        assertEquals("b", loaded.tracks.get(1).subtitle);
    }

    @Test
    public void loadOfOldFileWithMaxAgeIsStale() throws Exception
    {
        new Playlist.PlaylistLoader(expanded()).save(app, "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), StandardCharsets.UTF_8));
        // 86_400_000 ms is one day: the timestamp is moved two days back while the maximum age
        // below is one day, and 2 days > 1 day gives STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86_400_000L);
        try(FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        app.startService(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86_400_000L));

        assertEquals("STALE", host.await(received, BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The status is still readable through getStatus after the broadcast, so it outlasts the
        // intent.
        assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfMissingFileIsNotFound()
    {
        app.startService(PlaylistManager.createLoadIntent(app, "missing.json"));

        assertEquals("NOT_FOUND", host.await(received, BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfUnreadableFileIsErrorLoadingInEachManager() throws Exception
    {
        // Text that is not JSON, so every manager's load fails at parsing rather than at finding
        // the file.
        try(FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for(Object[] manager : MANAGERS)
        {
            String notLoaded = manager[1] + "broadcast.PLAYLIST_NOT_LOADED";
            // Each manager broadcasts under its own prefix, so each pass registers a new listener
            // with a fresh list; listeners from earlier passes stay registered but their lists are
            // not read again.
            List<Intent> result = host.listen(notLoaded);
            app.startService(new Intent(manager[1] + "action.LOAD", null, app, (Class<?>) manager[0]).putExtra(manager[2] + "FILENAME", "bad.json"));

            // The class name is the failure message, so a failing pass names its manager.
            assertEquals(manager[0].toString(), "ERROR_LOADING", host.await(result, notLoaded).getStringExtra(manager[2] + "STATUS"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioServiceInEachManager()
    {
        // Each manager keeps its own current playlist behind its own static setter, so the same
        // empty base is set in all four before the loop.
        Playlist base = new Playlist.PlaylistExpander("base", "Base").build();
        PlaylistManager.setCurrentPlaylist(base);
        AudioplayerPlaylistManager.setCurrentPlaylist(base);
        Audioplayer_1615344749_ee67decab1_PlaylistManager.setCurrentPlaylist(base);
        Audioplayer_1615344776_7a2fd7fc6c_PlaylistManager.setLoadedPlaylist(base);
        for(Object[] manager : MANAGERS)
        {
            String expanded = manager[1] + "broadcast.PLAYLIST_EXPANDED";
            List<Intent> result = host.listen(expanded);
            app.startService(withTrackArrays(new Intent(manager[1] + "action.EXPAND", null, app, (Class<?>) manager[0]), (String) manager[2]));

            assertNotNull(host.await(result, expanded));
            // AudioService keeps the playlist it was handed in a static field, read here by
            // reflection; after each pass it holds that manager's expanded playlist, with one
            // track per entry of track_files.
            Playlist played = ReflectionHelpers.getStaticField(AudioService.class, "playlist");
            assertEquals(manager[0].toString(), app.getResources().getStringArray(R.array.track_files).length, played.tracks.size());
        }
    }

    @Test
    public void expandThenSaveWritesAFileThatLoadReads()
    {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
        app.startService(expandIntent("expanded.json"));

        assertNotNull(host.await(received, BROADCAST + "PLAYLIST_EXPANDED"));
        // received keeps earlier broadcasts, so this second await can return at once if
        // PLAYLIST_SAVED came in together with PLAYLIST_EXPANDED.
        assertNotNull(host.await(received, BROADCAST + "PLAYLIST_SAVED"));
        // Clearing the playlist makes the load below read the saved file instead of finding the
        // expanded playlist still in memory.
        PlaylistManager.setCurrentPlaylist(null);
        app.startService(PlaylistManager.createLoadIntent(app, "expanded.json"));

        // The id "base" comes back from the file, which shows the base playlist's id survives both
        // the expand and the save.
        assertEquals("base", host.await(received, BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[0], loaded.tracks.get(0).title);
        assertEquals(app.getResources().getStringArray(R.array.track_files)[0], loaded.tracks.get(0).url);
    }

    @Test
    public void expandWithoutCurrentPlaylistFails()
    {
        // No current playlist is set, since setUp cleared it, so the expand has nothing to expand.
        app.startService(expandIntent("expanded.json"));

        assertEquals("ERROR_EXPANDING", host.await(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutFileNameFails()
    {
        PlaylistManager.setCurrentPlaylist(expanded());
        app.startService(intent("SAVE", null));

        assertEquals("ERROR_SAVING", host.await(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringLoadGivesCancelledLoading() throws Exception
    {
        new Playlist.PlaylistLoader(expanded()).save(app, "saved.json");
        // Host keeps one instance per class, so this is the same PlaylistManager that startPending
        // later hands the intents to.
        PlaylistManager manager = host.service(PlaylistManager.class);
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // While the worker looper is paused, commands are queued rather than run, so the LOAD and
        // the CANCEL both arrive before the load begins.
        shadowOf(worker).pause();
        app.startService(PlaylistManager.createLoadIntent(app, "saved.json"));
        app.startService(intent("CANCEL", null));
        // Delivers both recorded starts, LOAD first and then CANCEL, while the worker is still
        // paused.
        host.startPending();
        shadowOf(worker).unPause();

        assertEquals("CANCELLED_LOADING", host.await(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        // find returns null when no PLAYLIST_LOADED reached the list, which shows the cancelled
        // load never announced success.
        assertEquals(null, Host.find(received, BROADCAST + "PLAYLIST_LOADED"));
    }
}
