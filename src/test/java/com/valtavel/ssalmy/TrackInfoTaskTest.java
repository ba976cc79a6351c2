/*
 * Tests three background tasks that report through TrackInfoTask.Listener: AssetInfoTask reads
 * tags from an asset descriptor, StreamInfoTask reads tags for a URL, and MetadataFetchTask parses
 * a server status page. setUp runs AsyncTask work inline and starts a loopback HTTP server whose
 * one handler answers with the current status and page fields, which each test sets before running
 * a task. finish then idles the main looper so the task's callback reaches the Recorder. tearDown
 * stops the server.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a task reports. */
    static class Recorder implements TrackInfoTask.Listener {
        /**
         * Only one of these two fields is expected to be set, and the other staying null shows
         * that its callback never ran.
         */
        Object result;
        Exception error;

        @Override
        public void onTaskFinished(Object result) {
            this.result = result;
        }

        @Override
        public void onTaskFailed(Exception error) {
            this.error = error;
        }
    }

    private HttpServer server;
    /**
     * The handler reads these fields on the server's own thread while the test writes them, so
     * they are volatile.
     */
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        // The background work runs at once; the result still reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which streamUrl later reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, while tasks are given a /stream URL, so the metadata tests pass
        // only if MetadataFetchTask turns the stream URL into a request for /7.html on the same
        // host and port.
        server.createContext("/7.html", exchange -> {
            // page must be set before a task makes a request; only the metadata tests set it.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body is sent with any status, including the 404 used below.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static void finish() {
        // Idling the main looper delivers the callbacks that the task posts there, which is what
        // fills the Recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTaskReadsTheTagsOfTheAsset() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio169678/morning_bell.wav");
        // The source is built from the same descriptor, offset and length the task passes to
        // MediaMetadataRetriever, so the tags registered below match what the task reads.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        Recorder recorder = new Recorder();

        new AssetInfoTask(recorder).execute(new AssetFileDescriptor[]{fd});
        finish();

        AudioInfo info = (AudioInfo) recorder.result;
        assertEquals("Choir", info.getArtist());
        assertEquals("Morning", info.getAlbum());
        assertEquals("1998", info.getYear());
    }

    @Test
    public void untaggedFileGivesEmptyStringsNotNull() {
        Recorder recorder = new Recorder();

        // No tags are registered for this URL, so the retriever returns no value for any key, and
        // the task must turn each missing value into an empty string.
        new StreamInfoTask(recorder).execute(new String[]{"http://127.0.0.1/untagged.mp3"});
        finish();

        AudioInfo info = (AudioInfo) recorder.result;
        assertEquals("", info.getArtist());
        assertEquals("", info.getAlbum());
        // String.valueOf turns null into "null", so this check also fails if the year is null.
        assertEquals("", String.valueOf(info.getYear()));
    }

    @Test
    public void metadataTaskReadsTheStreamStatusPage() {
        // Traced through the assertions, the fields are 12 current listeners, 1 online, 40 peak,
        // 100 max, 9 unique and 128 bitrate; everything after the sixth comma is the stream name,
        // so its own comma is kept.
        page = "<html><head></head><body>12,1,40,100,9,128,Morning Hymn, Part 2</body></html>";
        Recorder recorder = new Recorder();

        new MetadataFetchTask(recorder).execute(new String[]{streamUrl()});
        finish();

        assertNull(recorder.error);
        TrackInfo info = (TrackInfo) recorder.result;
        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Morning Hymn, Part 2", info.getStreamName());
    }

    @Test
    public void missingOrUnreadableStatusPageFails() {
        // A 404 must reach onTaskFailed even though a body is sent.
        status = 404;
        page = "<html><body>Not found</body></html>";
        Recorder notFound = new Recorder();
        new MetadataFetchTask(notFound).execute(new String[]{streamUrl()});
        finish();
        assertNotNull(notFound.error);
        assertNull(notFound.result);

        status = 200;
        // A 200 page without the comma-separated fields must fail too, not give a partial result.
        page = "<html><body>Server is down</body></html>";
        Recorder garbled = new Recorder();
        new MetadataFetchTask(garbled).execute(new String[]{streamUrl()});
        finish();
        assertNotNull(garbled.error);
        assertNull(garbled.result);
    }
}
