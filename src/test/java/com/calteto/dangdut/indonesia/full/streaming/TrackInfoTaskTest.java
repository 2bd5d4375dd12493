/*
 * Tests TrackInfoTask subclasses. LiveStreamInfoTask runs against a local HttpServer that imitates
 * a stream host's status page. AssetInfoTask and StreamInfoTask run against tags registered in
 * Robolectric's MediaMetadataRetriever shadow. run executes a task, waits up to 20 seconds for its
 * background result, then idles the main looper so that callbacks posted there run before the
 * asserts. Recorder keeps the last status and error, and each live-stream failure case expects the
 * shared empty status at the end.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Set by serve and stopped after each test; stays null in tests that never start it.
     */
    private HttpServer server;

    /**
     * Keeps the last status and error, then passes the error on to the base onError; the error
     * tests afterwards expect status to be StreamStatus.empty().
     */
    static class Recorder extends TrackInfoTask.Callback {
        StreamStatus status;
        String errorUrl;
        int errorCode;

        @Override
        public void onStreamStatus(StreamStatus status) {
            this.status = status;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
            super.onError(url, code);
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero seconds stops the server at once.
            server.stop(0);
        }
    }

    /** A Shoutcast-like host: /7.html gives the page to a browser agent only, as Shoutcast v1 does. */
    private String serve(final int code, final String page) throws IOException {
        // Port 0 lets the system pick a free port, read back from getAddress in the return below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Only /7.html requested with a User-Agent starting with "Mozilla" gets the page
                // and the given code; every other request gets 404 with the body "audio".
                boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html")
                        && agent != null && agent.startsWith("Mozilla");
                byte[] body = (statusPage ? page : "audio").getBytes("UTF-8");
                exchange.sendResponseHeaders(statusPage ? code : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The task is handed the stream url, so to parse anything it must reach /7.html on the
        // same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/r1";
    }

    private static void run(TrackInfoTask task, Object source) throws Exception {
        task.execute(source);
        // get blocks until the background work ends, and the idle then runs what the task posted
        // to the main looper.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveTaskParsesStatusLineOfStreamHost() throws Exception {
        // Six numbers come before the title: 12 current, 1 online, 40 peak, 100 max, 9 unique and
        // 128 bitrate. The comma inside "Song, Part 2" stays in the title, and &amp; becomes &.
        String url = serve(200, "<html><body>12,1,40,100,9,128,Tom &amp; Jerry - Song, Part 2</body></html>");
        Recorder recorder = new Recorder();
        run(new LiveStreamInfoTask(recorder), url);
        StreamStatus s = recorder.status;
        assertEquals(12, s.currentListeners);
        assertEquals(1, s.online);
        assertEquals(40, s.peakListeners);
        assertEquals(100, s.maxListeners);
        assertEquals(9, s.uniqueListeners);
        assertEquals(128, s.bitrate);
        assertEquals("Tom & Jerry - Song, Part 2", s.getSongTitle());
    }

    @Test
    public void pageThatIsNotStatusLineIsBadPageAndEndsInEmptyStatus() throws Exception {
        // The body lacks the comma-separated fields, so the expected result is ERROR_BAD_PAGE with
        // the url given.
        String url = serve(200, "<html><body>Icecast 2 status: 3 listeners</body></html>");
        Recorder recorder = new Recorder();
        run(new LiveStreamInfoTask(recorder), url);
        assertEquals(TrackInfoTask.ERROR_BAD_PAGE, recorder.errorCode);
        assertEquals(url, recorder.errorUrl);
        // assertSame requires the one shared empty instance, not an equal copy.
        assertSame(StreamStatus.empty(), recorder.status);
    }

    @Test
    public void httpErrorIsReportedAsHttpError() throws Exception {
        // The body would parse, but the 404 code alone must yield ERROR_HTTP.
        String url = serve(404, "12,1,40,100,9,128,Not found");
        Recorder recorder = new Recorder();
        run(new LiveStreamInfoTask(recorder), url);
        assertEquals(TrackInfoTask.ERROR_HTTP, recorder.errorCode);
        assertSame(StreamStatus.empty(), recorder.status);
    }

    @Test
    public void closedPortIsReportedAsIoError() throws Exception {
        // The port is bound and then closed, so nothing listens there and connecting fails, giving
        // ERROR_IO.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Recorder recorder = new Recorder();
        run(new LiveStreamInfoTask(recorder), "http://127.0.0.1:" + port + "/stream/r1");
        assertEquals(TrackInfoTask.ERROR_IO, recorder.errorCode);
        assertSame(StreamStatus.empty(), recorder.status);
    }

    @Test
    public void assetTaskReadsTagsOfItsDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        // Sixty-four zero bytes; the descriptor covers offset 16 with length 32.
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow matches metadata by data source, so this key uses the same descriptor, offset
        // and length that the task sets.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final TrackInfo[] got = new TrackInfo[1];
        run(new AssetInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                got[0] = info;
            }
        }), afd);
        assertEquals("Asset Song", got[0].title);
        // No artist was registered, so it must come back null.
        assertEquals(null, got[0].artist);
        assertEquals("1999", got[0].year);
    }

    @Test
    public void urlTaskHandsTagsInTitleArtistAlbumYearOrder() throws Exception {
        String url = "http://127.0.0.1:8765/files/song.mp3";
        // The shadow answers from metadata registered for this exact url string, so nothing needs
        // to listen on port 8765.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "T");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "Y");
        final String[] got = new String[1];
        run(new StreamInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
                // Joining with "|" checks the order in which the four values reach the callback.
                got[0] = title + "|" + artist + "|" + album + "|" + year;
            }
        }), url);
        assertEquals("T|Ar|Al|Y", got[0]);
    }
}
