/*
 * Robolectric tests of AudioCacheService, driven through its intents and public methods against a
 * local HTTP server. setUp serves three paths: a small audio body, an HTML page behind an .mp3
 * path, and a 3 MiB audio body whose last 2 MiB wait on a latch, so a test can act while a
 * download is mid-transfer. Intents go out through send, and StartedServices is given the
 * AudioCache broadcast actions the tests wait on or look up. After each test the services are
 * destroyed, the held-back body is released, the server stops and the registration for
 * audio_cache.dat is cleared.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses, e.g. P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.calteto.dangdut.indonesia.full.streaming.";
    /**
     * Only the bytes matter: the stored file is compared with them byte for byte.
     */
    private static final byte[] SONG = "ID3 not really an mp3 but bytes all the same".getBytes();
    private static final int MIB = 1024 * 1024;

    private HttpServer server;
    private String base;
    /**
     * Counted down by the /long.mp3 handler once its first MiB is flushed, so a test knows the
     * client has started receiving.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the last 2 MiB of /long.mp3 until a test counts it down; tearDown also counts it
     * down so no handler is left waiting.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private StartedServices services;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
                exchange.close();
            }
        });
        // A 200 answer with an HTML content type, which a download must refuse even though the
        // path ends in .mp3.
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html>moved</html>".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        // 3 MiB sent in two parts, the second only once the test lets it go.
        server.createContext("/long.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The full 3 MiB length is declared up front, so the client expects more than the
                // first part it receives.
                exchange.sendResponseHeaders(200, 3 * MIB);
                OutputStream body = exchange.getResponseBody();
                try {
                    body.write(new byte[MIB]);
                    body.flush();
                    firstPartSent.countDown();
                    // The wait is bounded at 10 s; if it runs out the handler still writes the
                    // rest, or fails if the client has gone.
                    sendRest.await(10, TimeUnit.SECONDS);
                    body.write(new byte[2 * MIB]);
                } catch (Exception e) {
                    // the client went away
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        services = new StartedServices(
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        // Services go first so a running download stops, then the latch is released so the
        // /long.mp3 handler can finish before the server is stopped.
        services.destroyAll();
        sendRest.countDown();
        server.stop(0);
        // Passing null leaves no map registered for audio_cache.dat, so the next test starts from
        // none.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void send(String action, String url) {
        // The action name is P + "AudioCache.action." + action; the URL rides in the FROM_URI
        // extra and may be null.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, services.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        services.app.startService(intent);
    }

    /**
     * Sends DOWNLOAD, waits for its DOWNLOADED broadcast and returns the running service instance.
     */
    private AudioCacheService downloaded(String url) throws Exception {
        send("DOWNLOAD", url);
        services.awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        return services.get(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService cache = downloaded(url);

        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

        send("DOWNLOAD", url);
        Intent again = services.awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(cache.getFilePath(url), again.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadThatStartsNothingLeavesTheForeground() throws Exception {
        String url = base + "/song.mp3";
        final AudioCacheService cache = downloaded(url);
        send("DOWNLOAD", url);
        services.awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", null);
        services.until(new Callable<Boolean>() { // delivers the intent, then checks
            @Override
            public Boolean call() {
                return shadowOf(cache).isForegroundStopped();
            }
        });
    }

    @Test
    public void deleteRemovesTheFileAndMarksItNotCached() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService cache = downloaded(url);
        File file = new File(cache.getFilePath(url));

        send("DELETE", url);
        services.awaitBroadcast(P + "AudioCache.broadcast.DELETED");

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final String url = base + "/long.mp3";
        send("DOWNLOAD", url);
        final AudioCacheService cache = services.get(AudioCacheService.class);
        final File file = new File(cache.getFilePath(url));
        services.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return firstPartSent.getCount() == 0 && file.exists();
            }
        });

        // cancelDownload is called straight on the service; the entry is expected to reach
        // CANCELLED before the rest of the body is released.
        cache.cancelDownload(url);
        services.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(url).state == CacheItem.CacheState.CANCELLED;
            }
        });
        // The remaining 2 MiB now arrive after the cancel, and the partial file must still be
        // removed.
        sendRest.countDown();
        services.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        });

        assertFalse(cache.isCached(url));
        // No DOWNLOADED broadcast may have been recorded for the cancelled download.
        assertNull(services.find(P + "AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void aCacheFileIsSavedAndLoadedBack() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService cache = services.get(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        services.awaitBroadcast(P + "AudioCache.broadcast.ERROR"); // its first load: no file yet
        // Both calls are needed before saving: the reload is checked for isCached as well as for
        // the DOWNLOADED state.
        cache.setComplete(url, true);
        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, services.app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        services.app.startService(save);
        services.awaitBroadcast(P + "AudioCache.broadcast.SAVED");

        // A new process: no map registered, a fresh service.
        services.destroy(AudioCacheService.class);
        // Clearing the registration makes the new service read audio_cache.dat from disk and
        // broadcast LOADED.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService reloaded = services.get(AudioCacheService.class);
        reloaded.setCurrentFile("audio_cache.dat");
        services.awaitBroadcast(P + "AudioCache.broadcast.LOADED");

        assertTrue(reloaded.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getItem(url).state);
    }

    @Test
    public void anOldCacheFileIsMergedInAndDeleted() throws Exception {
        String oldUrl = base + "/old.mp3";
        String newUrl = base + "/song.mp3";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setState(oldUrl, CacheItem.CacheState.DOWNLOADED);
        old.setComplete(oldUrl, true);
        old.writeFile(services.app, "Radio243192_cache.dat");
        final File oldFile = services.app.getFileStreamPath("Radio243192_cache.dat");
        AudioCacheService cache = services.get(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        cache.setState(newUrl, CacheItem.CacheState.QUEUED);

        // The merge finishes in the background; the test waits until LOADED has been broadcast and
        // the old file is gone.
        cache.mergeAndDelete("Radio243192_cache.dat");
        services.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return services.find(P + "AudioCache.broadcast.LOADED") != null && !oldFile.exists();
            }
        });

        assertTrue(cache.isCached(oldUrl));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(newUrl).state);
        assertTrue(services.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Radio243192_cache.dat", false));
    }

    @Test
    public void anHtmlAnswerIsRefusedAndNotStored() throws Exception {
        String url = base + "/page.mp3";
        send("DOWNLOAD", url);
        services.awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        AudioCacheService cache = services.get(AudioCacheService.class);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aDownloadFinishingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String url = base + "/long.mp3";
        AudioCacheService cache = services.get(AudioCacheService.class);
        cache.setCurrentFile("first.dat");
        send("DOWNLOAD", url);
        services.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return firstPartSent.getCount() == 0;
            }
        });

        // The switch happens between the two parts of the body, after the first MiB has arrived.
        cache.setCurrentFile("audio_cache.dat");
        sendRest.countDown();
        services.awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");

        // first.dat's registration is cleared, as in a new process, before readFile opens it.
        AudioCacheService.registerMap("first.dat", null);
        assertTrue(AudioCacheMap.readFile(services.app, "first.dat").isCached(url));
        // The map now current must not track the URL at all.
        assertFalse(cache.isTracked(url));
    }
}
