package com.calteto.dangdut.indonesia.full.streaming;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, save its body.
 */
public final class NetworkHelper {
    public interface ProgressListener {
        int getBufferSize();

        /** Called with the bytes saved so far; returning true stops the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private NetworkHelper() {
    }

    /**
     * Connects to url and checks the response. An error status raises FileNotFoundException
     * carrying the status line, so it ends as an ERROR broadcast.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection plain = new URL(url).openConnection();
        if (!(plain instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) plain;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new FileNotFoundException(code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's media type (parameters ignored) is one of the listed types. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (unacceptable != null && type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the body to file, reporting progress about every getBufferSize() bytes and at the end.
     * A stop from the listener or a failure leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        if (listener != null) {
            listener.setTotalBytes(connection.getContentLength());
        }
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int step = listener != null ? Math.max(listener.getBufferSize(), 1) : Integer.MAX_VALUE;
            long total = 0;
            long nextReport = step;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (listener != null && total >= nextReport) {
                    nextReport = total + step;
                    if (listener.onProgress(total)) {
                        return;
                    }
                }
            }
            complete = listener == null || !listener.onProgress(total);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
