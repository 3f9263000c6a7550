package com.mivorio.dev455392.app612198;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A page's tracks with the current track, the shuffle order and the repeat mode. Pages, AudioService
 * and the playlist managers share it; PlaylistExpander builds it and PlaylistLoader stores it.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistType { AUTOMATIC }

    public String id;
    public String title;
    /** The assets folder of the ASSET tracks: the part of the id before its last '/', or null. */
    public String folder;
    public PlaylistType type;
    /** The page that owns the list. */
    public String ownerClassName;
    public String artist;
    public String imageUrl;
    public String album;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    public int currentTrack = -1;
    /** Position in the current track, in ms. */
    public int trackPosition;
    public boolean autoPlay;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE: the track indices, permuted. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when a track of the page's arrays is a remote list that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called by the pages before they compare their list with the service's. */
    public static void logState() {
        Log.d(TAG, "comparing playlists");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The track's uri, its key in the cache; null for a bad index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id. */
    public boolean isSame(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSame(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other list already plays in this list's shuffle order. */
    public boolean sharesShuffleWith(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order for SHUFFLE. */
    public void shuffle() {
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        order = shuffled;
    }

    /** Moves to the track before the current one in the play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentTrack) - 1;
        currentTrack = trackAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track in the play order. At the end of a track ONE_TRACK keeps it; after
     * the last track the list starts again when the user asked or under ALL_TRACKS, and otherwise
     * has no current track (-1).
     */
    public void next(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return;
        }
        int position = positionOf(currentTrack) + 1;
        if (position >= items.size()) {
            position = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentTrack = position >= 0 && !items.isEmpty() ? trackAt(position) : -1;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist: on a page from its four track arrays (addTracks), in a playlist manager
     * from the same arrays with each PLAYLIST entry fetched and replaced by the tracks it lists
     * (expand, on the worker thread; cancel may come from another thread).
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLISECS = 15000;

        /** The id of the list built, e.g. "Audio475104/playlist_612198_455392_475104". */
        public String path;
        public String title;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String artist;
        public String imageUrl;
        public String album;
        public String genre;
        public int currentTrack = -1;
        public int trackPosition;
        public boolean autoPlay;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            path = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays, as they are. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each PLAYLIST entry (an M3U list) and adding the
         * tracks it lists. getPlaylist() then gives the list, or null when a fetch failed or the
         * expansion was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type.isExpandable()) {
                        tracks.addAll(fetch(files[i], titles[i], descriptions[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!cancelled) {
                    playlist = build();
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot expand " + path + ": " + e);
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread; the JDK's connection may then fail unchecked
                if (!cancelled) throw e;
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /** Reads an M3U list: "#EXTINF:seconds,title" before an entry; -1 seconds is a live stream. */
        private List<AudioItem> fetch(String url, String title, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                if (cancelled) {
                    return entries;
                }
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.startsWith("#EXTINF:-");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(), entryTitle != null ? entryTitle : title,
                                description, live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            return entries;
        }

        public Playlist build() {
            Playlist built = new Playlist(path, title, new ArrayList<AudioItem>(tracks));
            built.type = type;
            built.ownerClassName = ownerClassName;
            built.artist = artist;
            built.imageUrl = imageUrl;
            built.album = album;
            built.genre = genre;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            built.currentTrack = built.isValidIndex(currentTrack) ? currentTrack : -1;
            built.trackPosition = trackPosition;
            built.autoPlay = autoPlay;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                built.shuffle();
            }
            return built;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with the time it was saved, and opens
     * and reads it back. Setting cancelState to CANCELLED stops a running open.
     */
    public static class PlaylistLoader {

        public enum CancelState { NONE, CANCELLED }

        public volatile CancelState cancelState = CancelState.NONE;
        /** When the opened file was saved, in epoch ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for a bad one. */
        public void open(Context context, String filename) throws IOException {
            running = true;
            failed = true;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while (!isCancelled() && (count = reader.read(buffer)) > 0) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                }
                failed = false;
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage());
            } finally {
                running = false;
                finished = true;
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist file open");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"), text(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(text(json, "id"), text(json, "title"), items);
                loaded.type = json.isNull("type") ? null : PlaylistType.valueOf(json.getString("type"));
                loaded.ownerClassName = text(json, "ownerClassName");
                loaded.artist = text(json, "artist");
                loaded.imageUrl = text(json, "imageUrl");
                loaded.album = text(json, "album");
                loaded.genre = text(json, "genre");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.trackPosition = json.getInt("trackPosition");
                JSONArray order = json.getJSONArray("order");
                if (order.length() != items.size()) {
                    throw new IOException("shuffle order does not fit the tracks");
                }
                for (int i = 0; i < order.length(); i++) {
                    loaded.order[i] = order.getInt(i);
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }

        public void save(Context context, String filename) throws IOException {
            running = true;
            failed = true;
            try {
                JSONObject file = new JSONObject();
                file.put("timestamp", System.currentTimeMillis());
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                file.put("type", playlist.type != null ? playlist.type.name() : null);
                file.put("ownerClassName", playlist.ownerClassName);
                file.put("artist", playlist.artist);
                file.put("imageUrl", playlist.imageUrl);
                file.put("album", playlist.album);
                file.put("genre", playlist.genre);
                file.put("shuffleMode", playlist.shuffleMode.name());
                file.put("repeatMode", playlist.repeatMode.name());
                file.put("currentTrack", playlist.currentTrack);
                file.put("trackPosition", playlist.trackPosition);
                JSONArray order = new JSONArray();
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    order.put(playlist.order[i]);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                file.put("order", order);
                file.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            } finally {
                running = false;
                finished = true;
            }
        }

        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
