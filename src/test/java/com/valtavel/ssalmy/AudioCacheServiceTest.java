/*
 * Each test sends intents to, or calls methods on, one AudioCacheService and then checks its
 * status, files and recorded broadcasts. A loopback HttpServer serves a complete song, an HTML
 * page under an audio name, and a song held back by a latch, so success, rejected content and
 * cancellation can each be reached. Robolectric never runs the worker services the cache starts,
 * so runStartedServices or an explicit thread drives them, and waitFor covers work that finishes
 * off the main thread.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its intents and bound calls against files served from
 * 127.0.0.1; the IntentServices it starts are run here, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of extra keys and broadcast actions; tests append the key, such as FROM_URI or
     * DOWNLOADED.
     */
    private static final String EXTRA = "com.valtavel.ssalmy.extra.";
    private static final String BROADCAST = "com.valtavel.ssalmy.AudioCache.broadcast.";
    /**
     * Larger than the slow path's 1000-byte first part, so a download can be caught midway.
     */
    private static final byte[] SONG = new byte[40000];

    private HttpServer server;
    /**
     * Holds the slow path after its first part; it is released by the cancel test and always by
     * tearDown.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private String songUrl, pageUrl, slowUrl;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A repeating pattern, so a truncated or shifted file fails the byte comparison.
        for(int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, which is read back for the URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // Status 200 with an HTML type, so only the content type marks this answer as not
            // audio.
            byte[] page = "<html>not found</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // sends a first part, then waits for the test before the rest
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 makes HttpServer send the body chunked, with no announced size.
            exchange.sendResponseHeaders(200, 0);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                // Flushing pushes the first part out so the downloader reaches DOWNLOADING while
                // the rest waits.
                out.flush();
                // Capped at five seconds so a latch that is never released cannot hang the
                // handler.
                slowRelease.await(5, TimeUnit.SECONDS);
                out.write(SONG, 1000, SONG.length - 1000);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        songUrl = base + "/song.mp3";
        pageUrl = base + "/page.mp3";
        slowUrl = base + "/slow.mp3";
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a still-blocked slow handler so its exchange can end before stop.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectory() throws Exception {
        download(songUrl);

        File file = new File(service.getFilePath(songUrl));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(songUrl));
        assertTrue(service.isCached(songUrl));
        Intent downloaded = lastBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals(songUrl, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        download(songUrl);

        download(songUrl);

        // With both the entry and the file present, a repeated request is expected to answer
        // ALREADY_IN_CACHE and leave the status READY.
        Intent answer = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(songUrl), answer.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(songUrl));
    }

    @Test
    public void cachedEntryWhoseFileIsGoneIsDownloadedAgain() {
        download(songUrl);
        // Deleting only the file leaves the cache entry behind; the next DOWNLOAD must notice that
        // the file is gone.
        assertTrue(new File(service.getFilePath(songUrl)).delete());

        download(songUrl);

        assertTrue(service.isCached(songUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(songUrl));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        download(pageUrl);

        assertEquals(CacheItem.Status.ERROR, service.getStatus(pageUrl));
        assertFalse(new File(service.getFilePath(pageUrl)).exists());
        assertFalse(service.isCached(pageUrl));
        // The ERROR broadcast's FILE extra is expected to carry the rejected content type.
        assertTrue(lastBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFile() {
        download(songUrl);
        File file = new File(service.getFilePath(songUrl));

        // Start id 2 follows the download's id; DELETE goes through onStartCommand like the other
        // actions.
        service.onStartCommand(new Intent("com.valtavel.ssalmy.AudioCache.action.DELETE")
            .putExtra(EXTRA + "FROM_URI", songUrl), 0, 2);
        // Polled for, since the DELETED broadcast need not exist when onStartCommand returns.
        waitFor(() -> findBroadcast(BROADCAST + "DELETED") != null);

        assertFalse(file.exists());
        assertEquals(songUrl, findBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(songUrl));
        assertEquals(CacheItem.Status.READY, service.getStatus(songUrl));
    }

    @Test
    public void deleteFinishingAfterDestroyIsStillReported() {
        download(songUrl);
        File file = new File(service.getFilePath(songUrl));

        service.onStartCommand(new Intent("com.valtavel.ssalmy.AudioCache.action.DELETE")
            .putExtra(EXTRA + "FROM_URI", songUrl), 0, 2);
        // Destroying the service right away checks that the deletion still completes and is
        // broadcast.
        controller.destroy();
        waitFor(() -> findBroadcast(BROADCAST + "DELETED") != null);

        assertFalse(file.exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        assertTrue(service.startDownload(slowUrl, false, false));
        Intent request = shadowOf(app).getNextStartedService();
        // Built by hand instead of through runStartedServices, because onHandleIntent blocks on
        // the slow server and must run on its own thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the first part has arrived and the download counts as running.
        waitFor(() -> service.getStatus(slowUrl) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(slowUrl);
        // cancelDownload starts the downloader again; that intent goes through onStartCommand of
        // the same running instance, so the cancel reaches the active download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the rest lets the blocked transfer return, so the worker sees the cancel and
        // ends.
        slowRelease.countDown();
        worker.join(5000);
        waitFor(() -> service.getStatus(slowUrl) == CacheItem.Status.CANCELLED);

        // A cancelled download is expected to leave no partial file.
        assertFalse(new File(service.getFilePath(slowUrl)).exists());
        assertFalse(service.isCached(slowUrl));
    }

    @Test
    public void selectFileSavesTheFirstCacheAndLoadsTheSecond() {
        // Each selectFile starts saver and loader services, which must run before the cache
        // reflects the file.
        service.selectFile("first.dat");
        runStartedServices();
        download(songUrl);

        service.selectFile("second.dat");
        runStartedServices();

        assertEquals("first.dat", lastBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("second.dat", lastBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // second.dat holds no entry for the song, so loading it replaces what was in memory.
        assertFalse(service.hasItem(songUrl));

        // Switching back loads first.dat, which was saved while it held the downloaded song.
        service.selectFile("first.dat");
        runStartedServices();
        assertTrue(service.isCached(songUrl));
    }

    @Test
    public void loadCacheAfterRestartBringsTheEntriesBack() {
        service.selectFile("kept.dat");
        runStartedServices();
        download(songUrl);
        String path = service.getFilePath(songUrl);

        controller.destroy();
        // Runs whatever destroy started before a fresh instance is created.
        runStartedServices();
        // A fresh instance has no entry for the song until LOAD_CACHE reads kept.dat.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.hasItem(songUrl));
        service.onStartCommand(new Intent("com.valtavel.ssalmy.AudioCache.action.LOAD_CACHE")
            .putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 1);
        runStartedServices();

        assertTrue(service.isCached(songUrl));
        assertEquals(path, service.getFilePath(songUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(songUrl));
    }

    @Test
    public void unreadableCacheFileKeepsTheLoadedCache() throws Exception {
        service.selectFile("good.dat");
        runStartedServices();
        download(songUrl);
        // Malformed JSON in the files directory, where the named cache files are kept.
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "{not json".getBytes("UTF-8"));

        service.onStartCommand(new Intent("com.valtavel.ssalmy.AudioCache.action.LOAD_CACHE")
            .putExtra(EXTRA + "FILENAME", "bad.dat"), 0, 1);
        runStartedServices();

        assertNotNull(findBroadcast(BROADCAST + "ERROR"));
        // The file-name filter ignores good.dat's earlier LOADED and checks only that bad.dat was
        // never reported loaded.
        assertNull(findBroadcast(BROADCAST + "LOADED", "bad.dat"));
        assertTrue(service.isCached(songUrl));
    }

    /** Sends DOWNLOAD for the URI and runs the downloader it starts, if any. */
    private void download(String url) {
        service.onStartCommand(new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", url), 0, 1);
        runStartedServices();
    }

    /** Runs each IntentService started so far, and those their results start, on this thread. */
    private void runStartedServices() {
        Intent next;
        // Idling first runs posted work, which may start the next service.
        shadowOf(Looper.getMainLooper()).idle();
        while((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            // Each service gets a fresh instance built with its intent, and onHandleIntent runs
            // synchronously on the test thread; an unknown service fails the test.
            if(name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            else if(name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            else if(name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            else
                throw new AssertionError("unexpected service " + name);
            // Idling after each service lets its broadcasts and follow-up starts queue before the
            // next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // Uses wall-clock time, not looper time, because the awaited work may run on another
        // thread.
        long end = System.currentTimeMillis() + 5000;
        while(true) {
            // Runs the main looper on each poll so that callbacks posted from other threads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return;
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent findBroadcast(String action) {
        return findBroadcast(action, null);
    }

    /** @return the last broadcast of the action (with that FILENAME, when given), or null. */
    private Intent findBroadcast(String action, String fileName) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the latest matching broadcast is returned.
        for(int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if(action.equals(intent.getAction())
               && (fileName == null || fileName.equals(intent.getStringExtra(EXTRA + "FILENAME"))))
                return intent;
        }
        return null;
    }

    private Intent lastBroadcast(String action) {
        Intent intent = findBroadcast(action);
        assertNotNull("no broadcast " + action, intent);
        return intent;
    }
}
