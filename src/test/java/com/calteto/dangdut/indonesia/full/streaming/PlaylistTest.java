/*
 * Checks the playlist model apart from the screens: expanding PLS and M3U sources fetched from a
 * local HttpServer, cancelling an expansion mid-download, deciding which address lists are
 * expandable, saving and loading through PlaylistFileStore, stepping through items by repeat and
 * shuffle mode, parcelling an AudioItem, and binding rows in PlaylistAdapter. A test that needs
 * served files stores its server in the field, so the @After method stops it whichever way the
 * test ends. Tests that need no network build playlists of plain stream addresses with
 * playlist(size).
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Set by serve or by a test that builds its own server; it stays null in tests that serve
     * nothing, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 means no waiting for open exchanges to finish before the server closes.
            server.stop(0);
        }
    }

    /** Serves path → body; other paths 404. */
    private String serve(final String... pathsAndBodies) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the returned base
        // address; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The arguments come in pairs: index i is a path and i + 1 is its body, so callers
                // must pass an even count.
                for (int i = 0; i < pathsAndBodies.length; i += 2) {
                    if (pathsAndBodies[i].equals(path)) {
                        // The length sent is the byte count of the UTF-8 body, not the string
                        // length, so the fixed Content-Length matches what is written.
                        byte[] body = pathsAndBodies[i + 1].getBytes("UTF-8");
                        exchange.sendResponseHeaders(200, body.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(body);
                        out.close();
                        return;
                    }
                }
                // A length of -1 tells HttpServer there is no body; the exchange must still be
                // closed to finish the response.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // The base has no trailing slash; callers append paths such as /r.pls.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Builds an array inline. expand takes four parallel arrays (addresses, titles, descriptions
     * and type names), one entry per source.
     */
    private static String[] a(String... s) {
        return s;
    }

    /**
     * Builds a playlist of size plain stream addresses, reusing the address array as titles and
     * descriptions and passing an empty array of type names. For example, size 3 gives items at
     * /stream/0, /stream/1 and /stream/2.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "Screen/radio_playlist_1");
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:1/stream/" + i;
        }
        return e.expand(files, files, files, new String[0]).build();
    }

    @Test
    public void expandListsEveryStreamOfPlsAndM3uAndSkipsAFailedEntry() throws Exception {
        String base = serve(
                "/r.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8765/stream/a\nTitle1=Alpha FM\n"
                        + "File2=http://127.0.0.1:8765/stream/b\nLength2=-1\nVersion=2\n",
                "/r.m3u", "#EXTM3U\n#EXTINF:-1,Gamma\nhttp://127.0.0.1:8765/stream/c\n\nstream/d\n");
        // Four sources yield five items. The PLS gives two entries, and gone.pls is dropped on its
        // 404. The plain address is kept as it stands, and the M3U gives two entries.
        Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
                a(base + "/r.pls", base + "/gone.pls", "http://127.0.0.1:8766/stream/e", base + "/r.m3u"),
                a("PLS", "Gone", "Plain", "M3U"), a("d1", "d2", "d3", "d4"),
                a("LIVE_STREAM", "LIVE_STREAM", "AUDIO_FILE", "LIVE_STREAM")).build();

        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            seen.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        // Traced: File1 has Title1, so it reads Alpha FM. File2 has no title and takes its
        // source's title PLS. The EXTINF line names Gamma, and the blank line is skipped. The
        // relative stream/d resolves against the playlist's base. Every entry keeps its source's
        // description and type.
        assertEquals(Arrays.asList(
                "http://127.0.0.1:8765/stream/a|Alpha FM|d1|LIVE_STREAM",
                "http://127.0.0.1:8765/stream/b|PLS|d1|LIVE_STREAM",
                "http://127.0.0.1:8766/stream/e|Plain|d3|AUDIO_FILE",
                "http://127.0.0.1:8765/stream/c|Gamma|d4|LIVE_STREAM",
                base + "/stream/d|M3U|d4|LIVE_STREAM"), seen);
        // folder takes the second constructor argument.
        assertEquals("name", p.folder);
    }

    @Test
    public void expandWithNoEntryExpandedBuildsNothing() throws Exception {
        String base = serve("/empty.m3u", "#EXTM3U\n");
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        // Neither source gives an entry: gone.pls is a 404 and empty.m3u holds only its header, so
        // build returns null rather than an empty playlist.
        assertNull(e.expand(a(base + "/gone.pls", base + "/empty.m3u"), a("x", "y"), a("", ""),
                a("LIVE_STREAM", "LIVE_STREAM")).build());
    }

    @Test
    public void cancelBreaksOffADownload() throws Exception {
        // requested opens once the handler has the request; release lets the handler finish, and
        // it waits at most 8 s so the server thread cannot hang indefinitely.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    release.await(8, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.close();
            }
        });
        server.start();
        final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        // The canceller waits until the download is under way, so cancel reaches expand in the
        // middle of a request rather than before it starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requested.await();
                } catch (InterruptedException ignored) {
                }
                e.cancel();
            }
        }).start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.pls";
        long start = System.currentTimeMillis();
        // Runs on the test thread and blocks in the slow download until cancel breaks it off;
        // build returning null shows that the second, plain address was not kept either.
        e.expand(a(url, "http://127.0.0.1:1/stream/x"), a("s", "x"), a("", ""), a("LIVE_STREAM", "LIVE_STREAM"));
        // Lets the held handler close its exchange now that expand has returned.
        release.countDown();
        // Without cancel, expand would wait on the handler, which holds for up to 8 s; 4000 ms
        // separates the two outcomes.
        assertTrue("expand waited for the server", System.currentTimeMillis() - start < 4000);
        assertTrue(e.isCancelled());
        assertFalse(e.isRunning());
        assertNull(e.build());
    }

    @Test
    public void isExpandableOnlyWithAPlaylistFileAddress() {
        // files[0] is the array that getStringArray returns for any id, so the test swaps the
        // address list without touching real resources.
        final String[][] files = {{"http://127.0.0.1:8765/stream/a", "http://127.0.0.1:8765/r.PLS?x=1"}};
        final Context base = RuntimeEnvironment.getApplication();
        final Resources res = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return files[0];
            }
        };
        // The wrapper hands Playlist these Resources, so every string array it reads is files[0].
        Context context = new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // Only the second address is a playlist file, and it counts despite the upper-case .PLS
        // and the query, so one such address is enough.
        assertTrue(Playlist.isExpandable(context, 1, 2));
        // Neither counts: .pls sits inside a path that ends in .mp3, and radio/r.m3u is not an
        // http address.
        files[0] = new String[]{"http://127.0.0.1:8765/stream/a.pls.mp3", "radio/r.m3u"};
        assertFalse(Playlist.isExpandable(context, 1, 2));
    }

    @Test
    public void fileStoreRoundTripsWithItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The null second description must survive the round trip, as the last assertion checks.
        Playlist p = new Playlist.PlaylistExpander("id1", "Screen/radio_playlist_1").expand(
                a("http://127.0.0.1:8765/stream/a", "song.mp3"), a("A", "B"), a("da", null),
                a("LIVE_STREAM", "AUDIO_FILE")).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // before brackets the save: the stored timestamp must fall between it and the moment after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFileStore(p).save(context, "t_playlist.json");

        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        // load reads the header alone; readPlaylist then parses the playlist body.
        store.load(context, "t_playlist.json");
        assertFalse(store.isFailed());
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist q = store.readPlaylist(context);
        assertEquals("id1", q.id);
        assertEquals("Screen/radio_playlist_1", q.name);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.size());
        assertTrue(q.getItem(0).isSameAs(p.getItem(0)));
        assertTrue(q.getItem(1).isSameAs(p.getItem(1)));
        assertNull(q.getItem(1).description);
    }

    @Test
    public void loadReadsOnlyTheHeaderSoAStaleFileIsRefusedUnparsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The timestamp comes first and the body is broken, so load succeeds with 1000 from the
        // header alone, and only readPlaylist, which parses the rest, fails with IOException.
        write(context, "stale.json", "{\"timestamp\":1000,\"playlist\":{\"items\":[not json");
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(context, "stale.json");
        assertFalse(store.isFailed());
        assertEquals(1000L, store.timestamp);
        try {
            store.readPlaylist(context);
            throw new AssertionError("a broken body must not parse");
        } catch (IOException expected) {
        }

        // Same keys, but the timestamp follows the playlist, so load finds no header and marks the
        // store failed instead of throwing.
        write(context, "noheader.json", "{\"playlist\":{},\"timestamp\":1000}");
        store = new Playlist.PlaylistFileStore();
        store.load(context, "noheader.json");
        assertTrue(store.isFailed());

        try {
            // A missing file is not a failed store: load lets FileNotFoundException out.
            new Playlist.PlaylistFileStore().load(context, "absent.json");
            throw new AssertionError("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    private static void write(Context context, String name, String text) throws IOException {
        // Writes into the app's files directory, where load looks up files by name through the
        // same context.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, a manual next from the last index wraps to 0 and previous from 0 wraps
        // back to 2. An automatic next from the end gives -1, meaning play has ended.
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        // ALL_TRACKS makes the automatic step wrap from 2 to 0 as well.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK keeps an automatic step on index 0, while a manual step still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachItemOnceARoundAndPreviousGoesBack() {
        Playlist p = playlist(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(0);
        int last = 0;
        // Four automatic steps from 0 over five items must reach each index once. last keeps the
        // index before the final step, so the test can check that previous returns to it and not
        // to a random item.
        for (int i = 0; i < 4; i++) {
            last = p.getCurrentIndex();
            p.next(Playlist.AdvanceMode.AUTOMATIC);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), seen);
        int end = p.getCurrentIndex();
        p.previous();
        assertEquals(last, p.getCurrentIndex());
        // At the end of the round, an automatic next with repeat OFF ends play with -1.
        p.setCurrentIndex(end);
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        // A manual next from the end instead starts a new round at a valid index other than end.
        p.setCurrentIndex(end);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
        assertNotEquals(end, p.getCurrentIndex());
    }

    @Test
    public void audioItemTravelsInAParcelAndTellsItsKind() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream/a", "A", "d", "al", "ar", "1999",
                AudioItem.Type.LIVE_STREAM);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound before reading back; the class loader lets readParcelable find the
        // AudioItem creator.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, back));
        assertEquals("1999", back.year);
        // A live http stream is remote but not cacheable, a bare file name is an asset, and an
        // https AUDIO_FILE is cacheable.
        assertTrue(back.isRemote());
        assertFalse(back.isCacheable());
        assertFalse(back.isAsset());
        AudioItem asset = new AudioItem("track01.mp3", "B", null, null, null, null, AudioItem.Type.AUDIO_FILE);
        assertTrue(asset.isAsset());
        assertFalse(asset.isRemote());
        assertFalse(AudioItem.areSame(asset, null));
        assertTrue(new AudioItem("https://h/x.mp3", "C", null, null, null, null, AudioItem.Type.AUDIO_FILE).isCacheable());
    }

    @Test
    public void adapterMarksTheCurrentRowAndReportsPositions() {
        Playlist p = playlist(3);
        p.setCurrentIndex(1);
        // -9 is no position, so a listener that is never called leaves it in place and its
        // assertion fails.
        final int[] clicked = {-9, -9};
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(),
                new PlaylistAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        clicked[0] = position;
                    }
                }, new PlaylistAdapter.OnItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        clicked[1] = position;
                    }
                }, p, R.layout.audio_list_row);
        android.support.v7.widget.RecyclerView list =
                new android.support.v7.widget.RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // measure(0, 0) asks for unspecified sizes; the layout then gives 500 by 1000, enough room
        // for a child view for each of the three rows.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        assertEquals(3, list.getChildCount());
        assertFalse(list.getChildAt(0).isActivated());
        // Only the current index, 1, is activated.
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(p.getItem(2).title,
                ((TextView) list.getChildAt(2).findViewById(R.id.audio_list_row_title)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals(2, clicked[0]);
        // Creating a row's context menu reports that row's position to the context-menu listener.
        list.getChildAt(1).createContextMenu(
                new com.android.internal.view.menu.ContextMenuBuilder(RuntimeEnvironment.getApplication()));
        assertEquals(1, clicked[1]);
    }
}
