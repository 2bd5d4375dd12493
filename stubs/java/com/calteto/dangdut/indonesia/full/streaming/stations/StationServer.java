/*
 * Parses a WAV file into its header, which is everything up to and including the data chunk's
 * 8-byte header, and the bytes after it, reading the byte rate from the fmt chunk. It then serves
 * them from two local HTTP servers that share one daemon thread pool. Each request goes through
 * serve, which picks a stream, the status page, a generated playlist or a 404 by its path. A
 * stream sends the header once, then loops the samples in tenth-of-a-second chunks every 100 ms
 * until a write fails. Listeners are counted under the object's lock, so statusLine reads a count
 * and a peak that agree. startOnce checks both a static field and a system property, so a second
 * call in the same JVM does nothing.
 */
package com.calteto.dangdut.indonesia.full.streaming.stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the radio stations, which are outside servers: a small station server on this machine.
 * On 127.0.0.1:8765 it serves
 * <ul>
 * <li>/stream/&lt;anything&gt;: a live audio stream, the tone of stubs/station/tone.wav played in a loop
 * at its own rate for as long as the listener stays connected;</li>
 * <li>/&lt;name&gt;.pls and /&lt;name&gt;.m3u: playlist files listing two streams of this server;</li>
 * <li>/7.html: the Shoutcast v1 status line, computed from its own state: listeners connected now,
 * online, peak listeners, max listeners, unique listeners, bitrate (kbps), the title it streams.</li>
 * </ul>
 * 127.0.0.1:8766 serves the same streams and playlist files, but has no status page (/7.html is 404).
 * Run on its own with {@code java -cp target/classes com.calteto.dangdut.indonesia.full.streaming.stations.StationServer}.
 */
public class StationServer {
    public static final int PORT = 8765;
    public static final int PORT_WITHOUT_STATUS = 8766;
    /**
     * This stub never turns a connection away at this number and only reports it in the status
     * line, whereas a real station server refuses listeners past its limit.
     */
    public static final int MAX_LISTENERS = 32;
    public static final String TITLE = "Placeholder tone - 440 Hz";
    private static final String STARTED_PROPERTY = "com.calteto.dangdut.indonesia.full.streaming.stations.started";
    private static final long BIND_RETRY_MILLIS = 120000;

    private static StationServer instance;

    private final byte[] header;
    private final byte[] samples;
    private final int byteRate;
    private final HttpServer[] servers = new HttpServer[2];
    private int listeners;
    private int peakListeners;

    StationServer(File wavFile) throws IOException {
        byte[] wav = readFile(wavFile);
        int dataStart = 12;
        int rate = 0;
        while (dataStart + 8 <= wav.length && !new String(wav, dataStart, 4, "US-ASCII").equals("data")) {
            if (new String(wav, dataStart, 4, "US-ASCII").equals("fmt ")) {
                rate = littleEndianInt(wav, dataStart + 16);
            }
            dataStart += 8 + littleEndianInt(wav, dataStart + 4);
        }
        if (rate <= 0 || dataStart + 8 > wav.length) {
            throw new IOException("Not a WAV file: " + wavFile);
        }
        byteRate = rate;
        header = Arrays.copyOfRange(wav, 0, dataStart + 8);
        samples = Arrays.copyOfRange(wav, dataStart + 8, wav.length);
    }

    /**
     * Starts the stations once per JVM (they stay up until the JVM exits). A busy port is retried for up to two minutes.
     */
    public static synchronized void startOnce() throws IOException {
        if (instance != null || System.getProperty(STARTED_PROPERTY) != null) {
            return;
        }
        String base = System.getProperty("station.dir", "stubs/station");
        StationServer server = new StationServer(new File(base, "tone.wav"));
        server.start();
        instance = server;
        System.setProperty(STARTED_PROPERTY, "true");
    }

    public static void main(String[] args) throws IOException {
        startOnce();
        System.out.println("Stations on http://127.0.0.1:" + PORT + "/ and http://127.0.0.1:" + PORT_WITHOUT_STATUS + "/");
    }

    void start() throws IOException {
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "station");
                t.setDaemon(true);
                return t;
            }
        });
        servers[0] = bind(PORT, true);
        servers[1] = bind(PORT_WITHOUT_STATUS, false);
        for (HttpServer s : servers) {
            s.setExecutor(executor);
            s.start();
        }
    }

    private HttpServer bind(int port, final boolean withStatus) throws IOException {
        long deadline = System.currentTimeMillis() + BIND_RETRY_MILLIS;
        HttpServer server;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, withStatus);
                } finally {
                    exchange.close();
                }
            }
        });
        return server;
    }

    private void serve(HttpExchange exchange, boolean withStatus) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/stream/") && path.length() > "/stream/".length()) {
            stream(exchange);
        } else if (path.equals("/7.html") && withStatus) {
            send(exchange, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + statusLine() + "</body></html>");
        } else if (path.matches("/[A-Za-z0-9_-]+\\.pls")) {
            String name = path.substring(1, path.length() - 4);
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + streamUrl(name, 1) + "\nTitle1=" + name + " stream 1\nLength1=-1\n"
                    + "File2=" + streamUrl(name, 2) + "\nTitle2=" + name + " stream 2\nLength2=-1\nVersion=2\n");
        } else if (path.matches("/[A-Za-z0-9_-]+\\.m3u")) {
            String name = path.substring(1, path.length() - 4);
            send(exchange, "audio/x-mpegurl", "#EXTM3U\n"
                    + "#EXTINF:-1," + name + " stream 1\n" + streamUrl(name, 1) + "\n"
                    + "#EXTINF:-1," + name + " stream 2\n" + streamUrl(name, 2) + "\n");
        } else {
            byte[] body = "Not found".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static String streamUrl(String name, int n) {
        return "http://127.0.0.1:" + PORT + "/stream/" + name + "-" + n;
    }

    /**
     * @return currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     */
    synchronized String statusLine() {
        // every listener comes from this machine, so there is one unique listener while any is connected
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + (listeners > 0 ? 1 : 0) + ","
                + (byteRate * 8 / 1000) + "," + TITLE;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            int chunk = Math.max(1, byteRate / 10);
            int offset = 0;
            while (true) {
                int n = Math.min(chunk, samples.length - offset);
                out.write(samples, offset, n);
                out.flush();
                offset = (offset + n) % samples.length;
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static int littleEndianInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] b = new byte[(int) file.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return b;
        } finally {
            in.close();
        }
    }
}
