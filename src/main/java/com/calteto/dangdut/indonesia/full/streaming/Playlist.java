package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of audio items with a current index and the modes that decide which item comes
 * next. Built by {@link PlaylistExpander}, stored by {@link PlaylistFileStore}.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for the next item. AUTOMATIC: the current item has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /** Identity of the playlist: the class name of the screen that owns it. */
    public final String id;
    /** Key of the playlist, "Screen/radio_playlist_N". */
    public final String name;
    /** Assets sub-folder of the items that are assets: the same string as name. */
    public final String folder;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final PlaylistSource source;

    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** A playlist is stopped until a player plays it (screens save its name on pause). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Indexes moved away from by next() while shuffling, for previous(). */
    private final List<Integer> history = new ArrayList<Integer>();
    /** Indexes played in the current shuffle round. */
    private final List<Integer> played = new ArrayList<Integer>();
    private final Random random = new Random();

    Playlist(String id, String name, String description, String imageUrl, String author,
             String category, PlaylistSource source, ShuffleMode shuffleMode, RepeatMode repeatMode,
             List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.author = author;
        this.category = category;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * Nothing to prepare: kept for the screens, which call it before comparing playlists.
     */
    public static void prepare() {
    }

    /**
     * @return true if an entry of the files array is a playlist file (.pls or .m3u on a web
     * address) that must be downloaded and expanded into its streams. Reads no network.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] files = context.getResources().getStringArray(filesResId);
        for (String file : files) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for an http(s) address whose path ends in .pls or .m3u
     */
    static boolean isPlaylistFile(String file) {
        if (file == null) {
            return false;
        }
        String lower = file.trim().toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        int end = lower.length();
        int query = lower.indexOf('?');
        int fragment = lower.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String path = lower.substring(0, end);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at index, or null when the index is out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index (its key in the cache), or null
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current index, -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        if (currentIndex >= 0 && !played.contains(currentIndex)) {
            played.add(currentIndex);
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the item before the current one, wrapping to the last. While shuffling it goes
     * back to the item that next() came from, as long as there is one.
     */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !history.isEmpty()) {
            currentIndex = history.remove(history.size() - 1);
            return;
        }
        currentIndex = currentIndex <= 0 ? size - 1 : currentIndex - 1;
    }

    /**
     * Moves to the next item. MANUAL (the user's press) always moves on, wrapping at the end.
     * AUTOMATIC (the current item ended) follows repeatMode: ONE_TRACK keeps the current item,
     * ALL_TRACKS wraps, OFF ends the playlist at its last item: the current index becomes -1.
     * While shuffling the next item is a random one not yet played in this round; a round ends
     * when all have played.
     */
    public void next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        boolean wrap = !automatic || repeatMode == RepeatMode.ALL_TRACKS;
        int from = currentIndex;
        int to;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (from >= 0 && !played.contains(from)) {
                played.add(from);
            }
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!played.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                played.clear();
                if (!wrap) {
                    to = -1;
                } else {
                    for (int i = 0; i < size; i++) {
                        if (i != from || size == 1) {
                            left.add(i);
                        }
                    }
                    to = left.get(random.nextInt(left.size()));
                }
            } else {
                to = left.get(random.nextInt(left.size()));
            }
        } else {
            to = from + 1;
            if (to >= size) {
                to = wrap ? 0 : -1;
            }
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && from >= 0 && to >= 0) {
            history.add(from);
            if (history.size() > 100) {
                history.remove(0);
            }
        }
        if (to >= 0 && !played.contains(to)) {
            played.add(to);
        }
        currentIndex = to;
    }

    /**
     * @return the index of the first item that is the same track, -1 if none
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, -1 if none
     */
    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when other is the same logical playlist (same id), maybe another instance
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * @return true only for this very instance
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    private static AudioItem.Type parseType(String name) {
        if (name == null || name.trim().length() == 0) {
            return AudioItem.Type.AUDIO_FILE;
        }
        return AudioItem.Type.valueOf(name.trim());
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist: either straight from the screen's four resource arrays (addTracks) or by
     * downloading the playlist files they name (expand). Fields are set by the caller before
     * build(). cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four parallel arrays, without network.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null,
                        parseType(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays. An entry that is a playlist file (.pls,
         * .m3u) is downloaded over HTTP and gives one item per stream it lists, titled from the
         * file or else from the titles array; any other entry gives one item. An entry whose
         * download fails adds nothing; when no item at all could be added that way, build()
         * returns null. Stops between downloads once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            boolean anyFailed = false;
            int before = items.size();
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                String file = files[i];
                String title = at(titles, i);
                String description = at(descriptions, i);
                AudioItem.Type type = parseType(at(trackTypes, i));
                if (!isPlaylistFile(file)) {
                    items.add(new AudioItem(file, title, description, null, null, null, type));
                    continue;
                }
                try {
                    List<String[]> entries = parse(file.trim(), download(file.trim()));
                    if (entries.isEmpty()) {
                        throw new IOException("no streams listed in " + file);
                    }
                    for (String[] entry : entries) {
                        String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                        items.add(new AudioItem(entry[0], entryTitle, description, null, null, null, type));
                    }
                } catch (IOException e) {
                    if (state == State.CANCELLED) {
                        break;
                    }
                    Log.w(TAG, "cannot expand " + file + ": " + e);
                    anyFailed = true;
                } catch (RuntimeException e) {
                    // A connection broken off by cancel() from another thread may fail this way.
                    if (state != State.CANCELLED) {
                        throw e;
                    }
                    break;
                }
            }
            failed = anyFailed && items.size() == before;
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when expand could add no item
         */
        public Playlist build() {
            if (state == State.CANCELLED || failed) {
                return null;
            }
            return new Playlist(id, name, description, imageUrl, author, category, source,
                    shuffleMode, repeatMode, items);
        }

        /**
         * Stops the expansion: a download under way is broken off.
         */
        public void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @return true before expand has started */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /** @return true while expand runs */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private String download(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                if (state == State.CANCELLED) {
                    throw new InterruptedIOException("cancelled");
                }
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                return readAll(c.getInputStream());
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * @return {uri, title or null} for each stream a .pls or .m3u text lists, in its order;
         * relative addresses are resolved against the file's own.
         */
        private static List<String[]> parse(String address, String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            URL base = new URL(address);
            String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
            boolean pls = text.toLowerCase().contains("[playlist]");
            if (pls) {
                Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    boolean isFile = key.startsWith("file");
                    boolean isTitle = key.startsWith("title");
                    if (!isFile && !isTitle) {
                        continue;
                    }
                    int n;
                    try {
                        n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = byNumber.get(n);
                    if (entry == null) {
                        entry = new String[2];
                        byNumber.put(n, entry);
                    }
                    entry[isFile ? 0 : 1] = value;
                }
                for (String[] entry : byNumber.values()) {
                    if (entry[0] != null && entry[0].length() > 0) {
                        entry[0] = new URL(base, entry[0]).toString();
                        entries.add(entry);
                    }
                }
            } else {
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        if (line.toUpperCase().startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        continue;
                    }
                    entries.add(new String[]{new URL(base, line).toString(), title});
                    title = null;
                }
            }
            return entries;
        }
    }

    /**
     * The playlist as a JSON file in the app's internal storage. The file starts with the time it
     * was saved, so load() reads only that and a stale file is refused before its tracks are
     * parsed; readPlaylist() then parses the rest. state may be set to CANCELLED from another
     * thread.
     */
    public static class PlaylistFileStore {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private String filename;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved time of the file. A file whose start is not that header leaves the store
         * failed (isFailed) without an exception.
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin(LoadState.LOADING)) {
                return;
            }
            this.filename = filename;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                end(LoadState.FAILED);
                throw e;
            }
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                StringBuilder header = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1 && c != ',' && header.length() < 64) {
                    header.append((char) c);
                }
                JSONTokener tokener = new JSONTokener(header.toString());
                Object value = null;
                if (tokener.nextClean() == '{' && "timestamp".equals(tokener.nextValue())
                        && tokener.nextClean() == ':') {
                    value = tokener.nextValue();
                }
                if (value instanceof Number) {
                    timestamp = ((Number) value).longValue();
                    end(LoadState.LOADED);
                } else {
                    end(LoadState.FAILED);
                }
            } catch (JSONException e) {
                end(LoadState.FAILED);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            } finally {
                reader.close();
            }
        }

        /**
         * Parses the tracks of the file that load() opened.
         * @throws IOException when the file cannot be read or parsed, or the store was cancelled
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (filename == null) {
                throw new IOException("nothing loaded");
            }
            if (!begin(LoadState.LOADING)) {
                throw new InterruptedIOException("cancelled");
            }
            try {
                JSONObject root = new JSONObject(readAll(context.openFileInput(filename)));
                JSONObject p = root.getJSONObject("playlist");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), string(o, "album"), string(o, "artist"),
                            string(o, "year"), AudioItem.Type.valueOf(o.getString("type"))));
                }
                playlist = new Playlist(string(p, "id"), string(p, "name"), string(p, "description"),
                        string(p, "imageUrl"), string(p, "author"), string(p, "category"),
                        PlaylistSource.valueOf(p.getString("source")),
                        ShuffleMode.valueOf(p.getString("shuffleMode")),
                        RepeatMode.valueOf(p.getString("repeatMode")), items);
                end(LoadState.LOADED);
                return playlist;
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            } catch (IllegalArgumentException e) {
                end(LoadState.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            state = LoadState.SAVING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("description", playlist.description);
                p.put("imageUrl", playlist.imageUrl);
                p.put("author", playlist.author);
                p.put("category", playlist.category);
                p.put("source", (playlist.source != null ? playlist.source : PlaylistSource.AUTOMATIC).name());
                p.put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL).name());
                p.put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF).name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                p.put("items", array);
                long now = System.currentTimeMillis();
                String text = "{\"timestamp\":" + now + ",\"playlist\":" + p.toString() + "}";
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                this.filename = filename;
                end(LoadState.SAVED);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** @return false when already cancelled */
        private boolean begin(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Sets the end state unless a cancel came in meanwhile. */
        private void end(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    static String readAll(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
