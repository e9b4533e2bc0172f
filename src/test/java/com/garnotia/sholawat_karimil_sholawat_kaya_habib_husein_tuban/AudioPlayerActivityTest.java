/*
 * Drives AudioPlayerActivity under Robolectric through its track list. It covers building the
 * playlist from resource arrays on the first start and loading the saved file on the next, tapping
 * a track to play its URL or its downloaded file, messages for a track with no URL or an
 * unreadable file, the download action's autoplay intent, the track-info dialog with and without
 * tags, and the grid's column count. setUp resets PlaylistManager's current playlist and the cache
 * registration for the screen's cache file before each test. tearDown destroys the activity before
 * the Host.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest
{
    /**
     * Playlist broadcast names are PlaylistManager's package prefix plus "broadcast." and a stage,
     * for example "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = PlaylistManager.getPackagePrefix() + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<AudioPlayerActivity> controller;
    private RecyclerView list;

    @Before
    public void setUp()
    {
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioPlayerActivity.CACHE_FILE, null);
        host = new Host();
    }

    @After
    public void tearDown()
    {
        if(controller != null)
            controller.destroy();
        host.destroy();
    }

    /** Starts the screen and runs it until it lists the tracks. */
    private AudioPlayerActivity start()
    {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        // text() reads child views, so the tests wait until rows are laid out.
        assertTrue(host.runUntil(() -> list.getChildCount() > 0));
        return controller.get();
    }

    private String text(int position, int id)
    {
        // position is an index among laid-out child rows, not an adapter position.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** A downloaded first track: a cache file that says so, and the file itself. */
    private String downloadFirstTrack() throws Exception
    {
        // The temp file is empty. Tags come only from ShadowMediaMetadataRetriever entries added
        // by a test. The cache file is written before start(), and whenCacheHasFirstTrack then
        // polls until the service reports the URL.
        String url = app.getResources().getStringArray(R.array.track_files)[0];
        File file = File.createTempFile("track", ".mp3");
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(url, file.getPath());
        map.setFlag(url, true);
        AudioCacheSaver.write(app, AudioPlayerActivity.CACHE_FILE, map);
        return file.getPath();
    }

    private void whenCacheHasFirstTrack()
    {
        String url = app.getResources().getStringArray(R.array.track_files)[0];
        assertTrue(host.runUntil(() -> host.service(AudioCacheService.class).isInCache(url)));
    }

    private void showTrackInfo()
    {
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    private TextView infoView(int id)
    {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void firstStartExpandsTheArraysAndSecondStartLoadsThem()
    {
        // Listening starts before start(), so broadcasts sent during startup are collected.
        List<Intent> received = host.listen(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED");
        start();
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[1], text(1, R.id.track_title));
        assertEquals(app.getResources().getStringArray(R.array.track_descriptions)[1], text(1, R.id.track_subtitle));
        // EXPANDED is looked up among broadcasts already received, while SAVED is awaited because
        // it can arrive after the list appears.
        assertNotNull(Host.find(received, BROADCAST + "PLAYLIST_EXPANDED"));
        assertNotNull(host.await(received, BROADCAST + "PLAYLIST_SAVED"));

        controller.destroy();
        received.clear();
        // With no current playlist, the second start has to read the saved file. That shows up as
        // LOADED with no EXPANDED.
        PlaylistManager.setCurrentPlaylist(null);
        start();

        assertEquals(titles[0], text(0, R.id.track_title));
        assertNotNull(Host.find(received, BROADCAST + "PLAYLIST_LOADED"));
        assertNull(Host.find(received, BROADCAST + "PLAYLIST_EXPANDED"));
    }

    private MediaPlayer tapFirstTrack(String source)
    {
        list.getChildAt(0).performClick();
        return playing(source);
    }

    /** Runs AudioService until its player plays. */
    private MediaPlayer playing(String source)
    {
        // Gives the shadow player a 1000 ms track with no preparation delay for this source, so it
        // can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reads AudioService's "player" field by reflection, first waiting for it to exist and
        // then for it to play.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(host.service(AudioService.class), "player") != null));
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        assertTrue(host.runUntil(player::isPlaying));
        return player;
    }

    @Test
    public void tapPlaysTheUrlOrTheDownloadedFile() throws Exception
    {
        start();
        String url = app.getResources().getStringArray(R.array.track_files)[0];
        // With nothing cached, a tap plays the track's URL.
        assertEquals(DataSource.toDataSource(url), shadowOf(tapFirstTrack(url)).getDataSource());

        controller.destroy();
        // A new Host and service are needed so the cache file written by downloadFirstTrack is
        // read from scratch.
        host.destroy();
        AudioCacheService.registerCache(AudioPlayerActivity.CACHE_FILE, null);
        host = new Host();
        String path = downloadFirstTrack();
        start();
        whenCacheHasFirstTrack();
        assertEquals(DataSource.toDataSource(path), shadowOf(tapFirstTrack(path)).getDataSource());
    }

    @Test
    public void trackWithNoUrlShowsTheNoSourceMessage() throws Exception
    {
        // A single track with a null URL, saved as the playlist file, so the screen loads it
        // instead of expanding the arrays. ItemLoader then reports no_source, code -1.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {null}, new String[] {"Silent"}, new String[] {""}, new String[] {""}).build();
        new Playlist.PlaylistLoader(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILE);
        start();

        list.getChildAt(0).performClick();

        assertEquals(app.getString(R.string.no_source), ShadowToast.getTextOfLatestToast());
        // Nothing is started, so no playback was attempted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadedTrackWithUnreadableFileShowsItsMessage() throws Exception
    {
        // The cache entry stays while its file is gone, so ItemLoader's canRead check fails and it
        // reports unreadable_file, code -3.
        new File(downloadFirstTrack()).delete();
        start();
        whenCacheHasFirstTrack();

        list.getChildAt(0).performClick();

        assertEquals(app.getString(R.string.unreadable_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadActionAutoplaysTheTrackWhenItsIntentReopensTheScreen()
    {
        // Reported mounted so StorageUtil.isAvailable returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        String url = app.getResources().getStringArray(R.array.track_files)[0];
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        Intent download = shadowOf(app).getNextStartedService();
        // Skips other started services until the FileDownloader intent is found.
        while(!FileDownloader.class.getName().equals(download.getComponent().getClassName()))
            download = shadowOf(app).getNextStartedService();
        String extra = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.extra.";
        assertEquals(url, download.getStringExtra(extra + "FROM_URI"));
        assertTrue(download.getBooleanExtra(extra + "AUTOPLAY", false));
        // The PendingIntent's saved intent, delivered through newIntent, reopens the screen.
        // FileDownloader never runs here, so the URL itself is played.
        Intent reopen = shadowOf((PendingIntent) download.getParcelableExtra(extra + "AUTOPLAY_INTENT")).getSavedIntent();

        controller.newIntent(reopen);
        assertEquals(DataSource.toDataSource(url), shadowOf(playing(url)).getDataSource());
    }

    @Test
    public void trackInfoOfADownloadedTrackShowsItsTags() throws Exception
    {
        String path = downloadFirstTrack();
        // Tags keyed to the downloaded file's path, so the dialog can show artist, album and year.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Husein");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AudioPlayerActivity activity = start();
        whenCacheHasFirstTrack();

        showTrackInfo();

        // Polls the activity's trackInfoReady flag together with a showing dialog.
        assertTrue(host.runUntil(() -> activity.trackInfoReady && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(text(0, R.id.track_title), infoView(R.id.info_title).getText().toString());
        assertEquals("Habib Husein", infoView(R.id.info_artist).getText().toString());
        assertEquals("Sholawat", infoView(R.id.info_album).getText().toString());
        assertEquals("2021", infoView(R.id.info_year).getText().toString());
    }

    @Test
    public void trackInfoOfATrackNotDownloadedShowsTitleAndSubtitleOnly()
    {
        AudioPlayerActivity activity = start();

        showTrackInfo();

        assertTrue(host.runUntil(() -> activity.trackInfoReady && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(text(0, R.id.track_title), infoView(R.id.info_title).getText().toString());
        assertEquals(text(0, R.id.track_subtitle), infoView(R.id.info_subtitle).getText().toString());
        // A track that is not downloaded has no file to read, so the three tag views stay empty.
        assertEquals("", infoView(R.id.info_artist).getText().toString());
        assertEquals("", infoView(R.id.info_album).getText().toString());
        assertEquals("", infoView(R.id.info_year).getText().toString());
    }

    @Test
    public void failingTagReadShowsTheToast() throws Exception
    {
        String path = downloadFirstTrack();
        // Reading this path throws, which must end in the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        start();
        whenCacheHasFirstTrack();

        showTrackInfo();

        String message = app.getString(R.string.unable_to_get_track_info);
        assertTrue(host.runUntil(() -> message.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void columnGridPicksMoreColumnsOnlyOnALargeScreenWithAWideList()
    {
        RuntimeEnvironment.setQualifiers("w640dp-h800dp-normal-mdpi");
        // A normal-size screen keeps the 2 columns passed to the constructor, even with a 960 px
        // list. ScreenUtils.isLargeScreen is false below LARGE.
        assertEquals(2, spanCountFor(app, 960));

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-mdpi");
        // An xlarge screen with a 1920 px list gets 3 columns.
        assertEquals(3, spanCountFor(app, 1920));
    }

    private static int spanCountFor(Context context, int listWidth)
    {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        view.layout(0, 0, listWidth, 100);
        // Called directly because the view is never attached to a window. The layout call before
        // it gives the list its width.
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }
}
