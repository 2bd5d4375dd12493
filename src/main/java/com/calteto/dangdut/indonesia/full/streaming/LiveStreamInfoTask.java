/*
 * Turns a stream address into its Shoutcast status. doInBackground builds the /7.html address on
 * the same protocol, host and port and fetches it with a browser user agent. It reads roughly the
 * first 8 KB of the reply and hands that text to parse. Each failure (a non-200 reply, a body that
 * is not a status line, or an I/O error) goes to setError with its own code and yields null.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status line of a live stream: the page /7.html on the stream's host and
 * port, whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle". execute(streamUrl) gives a StreamStatus, or onError(streamUrl, code).
 */
class LiveStreamInfoTask extends TrackInfoTask {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    LiveStreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        String streamUrl = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // When the stream address names no port, getPort() returns -1, and this constructor
            // then uses the protocol's default port.
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends its pages only to browsers; other agents get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                setError(streamUrl, ERROR_HTTP);
                return null;
            }
            StreamStatus status = parse(readPage(connection.getInputStream()));
            if (status == null) {
                setError(streamUrl, ERROR_BAD_PAGE);
            }
            return status;
        } catch (IOException e) {
            setError(streamUrl, ERROR_IO);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size check runs before each read, so the page can pass MAX_PAGE_BYTES by up to
            // one buffer, at most 9215 bytes; once 8192 bytes are in, no further read is made.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in the page's body, or null when the body is not a status line. */
    static StreamStatus parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        // For an HTML page, the status line is taken from between the first <body ...> tag and the
        // next </body>; with no closing tag it runs to the end of the page.
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body>", start);
            text = page.substring(start, end >= start ? end : page.length());
        }
        // The limit of 7 keeps commas inside the song title in the last field:
        // "3,1,10,100,8,128,Artist, Song" gives six numbers and the title "Artist, Song".
        String[] fields = text.trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title can carry HTML entities, which fromHtml decodes before the title is trimmed.
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], songTitle);
    }
}
