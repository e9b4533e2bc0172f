/*
 * Tests AudioCacheService end to end against a local HTTP server: downloading, repeat requests,
 * deletion, an HTML answer, cancelling, saving and reloading the cache file, merging another cache
 * file, recording a download in the cache file that was current when it started, and
 * AudioCacheMap's eviction past capacity. setUp gives each test a fresh server, Host, service and
 * list of received broadcasts. tearDown opens the release latch first, so a server thread held by
 * a slow request can finish before the server stops.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix shared by the cache service's actions, broadcasts and extras.
     */
    private static final String P = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 200,000 bytes of value 7, served in two halves of 100,000 bytes.
     */
    private final byte[] audio = new byte[200_000];
    /**
     * Holds "slow" requests between the two halves until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception
    {
        Arrays.fill(audio, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Passing the length sends a Content-Length of 200,000, so the client knows the total
            // size.
            exchange.sendResponseHeaders(200, audio.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                // A slow answer: half the file, then the rest once the test releases it.
                out.write(audio, 0, audio.length / 2);
                out.flush();
                // Only paths containing "slow" wait, for at most 10 seconds. Other requests are
                // answered at once.
                if(exchange.getRequestURI().getPath().contains("slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length / 2);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Answers 200 with text/html, so a test can check that a success code with non-audio
        // content still ends in ERROR.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html>Not found</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        // A cached thread pool keeps a request held on the latch from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // StorageUtil.isAvailable compares against this state, so it returns true in these tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Only these five broadcasts are collected. Other outcomes are checked by polling the
        // item's status with hasStatus.
        received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "LOADED",
                BROADCAST + "SAVED");
    }

    @After
    public void tearDown()
    {
        // Released before the Host and server stop, so no handler thread stays blocked.
        release.countDown();
        host.destroy();
        server.stop(0);
    }

    private Intent download(String url)
    {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    private boolean hasStatus(String url, CacheItem.Status status)
    {
        return cache.getCacheItem(url).status == status;
    }

    /** No file, whole or partial, at the URL's cache path, and nothing in the cache. */
    private void assertNothingCached(String url)
    {
        // The ".part" check matches FileDownloader's naming of partial files.
        String path = cache.getCachePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception
    {
        String url = base + "/audio/one.mp3";
        Intent reopen = new Intent(app, AudioPlayerActivity.class).putExtra(AudioPlayerActivity.EXTRA_TRACK_URL, url);
        app.startService(download(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(app, 1, reopen, PendingIntent.FLAG_IMMUTABLE)));

        String path = host.await(received, BROADCAST + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getCachePath(url), path);
        // All 200,000 bytes must match, showing both halves were written.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(url, shadowOf(app).getNextStartedActivity().getStringExtra(AudioPlayerActivity.EXTRA_TRACK_URL));

        // A second request for a cached URL is answered with ALREADY_IN_CACHE and the same path,
        // without downloading again.
        app.startService(download(url));
        assertEquals(path, host.await(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Nothing was queued, so the "Downloading" notification is not left up.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes both the file and the cache entry.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        assertNotNull(host.await(received, BROADCAST + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile()
    {
        String url = base + "/page.html";
        app.startService(download(url));

        // ERROR is reached by polling, since ERROR is not among the collected broadcasts.
        assertTrue(host.runUntil(() -> hasStatus(url, CacheItem.Status.ERROR)));
        assertNothingCached(url);
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        // The "slow" path holds after the first half, so DOWNLOADING can be observed before
        // cancelling.
        String url = base + "/audio/slow.mp3";
        app.startService(download(url));
        assertTrue(host.runUntil(() -> hasStatus(url, CacheItem.Status.DOWNLOADING)));

        cache.cancelDownload(url);
        host.startPending();
        // The second half is released only after the cancel was issued, so the download must end
        // CANCELLED rather than DOWNLOADED.
        release.countDown();

        assertTrue(host.runUntil(() -> hasStatus(url, CacheItem.Status.CANCELLED)));
        assertNothingCached(url);
    }

    @Test
    public void savedCacheComesBackInANewService()
    {
        String url = base + "/audio/kept.mp3";
        cache.setItemValue(url, 42, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag(url, true);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.cache"));
        assertNotNull(host.await(received, BROADCAST + "SAVED"));

        // A new process: nothing registered, the cache comes from its file.
        AudioCacheService.registerCache("saved.cache", null);
        // A second service built outside the Host. Setting its current file makes it read
        // saved.cache, and the LOADED broadcast names that file.
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        fresh.get().setCurrentFile("saved.cache");

        assertEquals("saved.cache", host.await(received, BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(fresh.get().isInCache(url));
        assertEquals(42, fresh.get().getCacheItem(url).value);
        // fresh was built outside the Host, so the test destroys it itself.
        fresh.destroy();
    }

    @Test
    public void mergeAndDeleteFileFoldsTheOtherCacheIn() throws Exception
    {
        String mine = base + "/audio/mine.mp3";
        String theirs = base + "/audio/theirs.mp3";
        cache.setItemFlag(mine, true);
        // Capacity 10 is above the entries used here, so nothing is evicted.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath(theirs, "/music/theirs.mp3");
        other.setFlag(theirs, true);
        AudioCacheSaver.write(app, "other.cache", other);

        // After the merge the current cache holds both URLs, theirs keeps the path from the other
        // file, and that file is removed. The removal is polled, so it may come after LOADED.
        cache.mergeAndDeleteFile("other.cache");

        assertEquals("other.cache", host.await(received, BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isInCache(mine));
        assertTrue(cache.isInCache(theirs));
        assertEquals("/music/theirs.mp3", cache.getCacheFilePath(theirs));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("other.cache").exists()));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception
    {
        String url = base + "/audio/slow-other.mp3";
        cache.setCurrentFile("first.cache");
        app.startService(download(url));
        assertTrue(host.runUntil(() -> hasStatus(url, CacheItem.Status.DOWNLOADING)));
        String path = cache.getCachePath(url);

        cache.setCurrentFile("second.cache");
        release.countDown();

        assertEquals(path, host.await(received, BROADCAST + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The download is recorded in first.cache, which was current when it started, not in the
        // current second.cache.
        assertFalse(cache.isInCache(url));
        AudioCacheService.registerCache("first.cache", null);
        try(InputStream in = new FileInputStream(app.getFileStreamPath("first.cache")))
        {
            AudioCacheMap first = AudioCacheMap.read(in, 10);
            assertTrue(first.isInCache(url));
            assertEquals(path, first.getCachePath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        }
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2 with three files added in order: adding url2 evicts url0. Its file is
        // deleted, it is no longer tracked, and the listener gets "url0 <path> true". files[1] and
        // files[2] stay.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, ok) -> deleted.add(from + " " + to + " " + ok));
        File[] files = new File[3];
        for(int i = 0; i < 3; i++)
        {
            files[i] = File.createTempFile("track", ".mp3");
            map.setPath("url" + i, files[i].getPath());
            map.setFlag("url" + i, true);
        }

        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
        assertFalse(map.isTracked("url0"));
        assertEquals(Arrays.asList("url0 " + files[0].getPath() + " true"), deleted);
    }
}
