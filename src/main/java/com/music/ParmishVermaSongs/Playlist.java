package com.music.ParmishVermaSongs;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The songs list: its items, the current index, the shuffle order and the play modes
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track */
        MANUAL,
        /** The current track played to its end */
        TRACK_ENDED
    }

    /**
     * The folder of the app's assets that holds the bundled tracks
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * The random source of the shuffle orders
     */
    private static Random random;

    public String id;
    public String name;
    public PlaylistSource source;
    public String ownerClassName;
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The current item's index, -1 for none */
    public int trackIndex = -1;
    /** The current item's play position, in milliseconds */
    public int position;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffled: each item's index once */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public Map<String, String> attributes;
    public Map<String, String> options;
    public Map<String, String> metadata;
    public Map<String, String> extras;

    private Playlist() {
    }

    /**
     * Builds a playlist from what the loader read
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        source = loaded.source;
        ownerClassName = loaded.ownerClassName;
        assetFolder = loaded.assetFolder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        trackIndex = loaded.trackIndex;
        position = loaded.position;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        attributes = loaded.attributes;
        options = loaded.options;
        metadata = loaded.metadata;
        extras = loaded.extras;
    }

    /**
     * Makes sure the shared state of playlists (the shuffle's random source) is set up
     */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Indicates whether the screen's track list holds an entry that must be fetched to be known
     * (a podcast feed), so that the list is built by expanding it in the background
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio522385_track_types)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        trackIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == trackIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Indicates whether the other playlist is this one, or another copy of it (the same id)
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new shuffle order
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At a track's natural end ONE_TRACK stays on it; at
     * the end of the list a repeat wraps to the first, OFF ends.
     * @return - false when there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return true;
        }
        List<Integer> order = getPlayOrder();
        int next = order.indexOf(trackIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        trackIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last unless
     * repeat is off
     * @return - false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getPlayOrder();
        int previous = order.indexOf(trackIndex) - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = order.size() - 1;
        }
        trackIndex = order.get(previous);
        return true;
    }

    /**
     * The key the download cache files the item under: its URL
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A playlist switched to SHUFFLE without an order of its size (an expanded or loaded
            // one, given the stored mode) gets one now
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, types). A podcast
     * feed is expanded into its episodes, fetched over HTTP, unless the state is RESOURCES (build
     * at once from the arrays).
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            RESOURCES,
            DONE,
            FAILED,
            CANCELLED
        }

        public String id;
        public String name;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Map<String, String> attributes;
        public Map<String, String> options;
        public Map<String, String> metadata;
        public Map<String, String> extras;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * An expander for a playlist named after the app
         */
        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Builds the playlist, fetching the feeds it holds
         * @return - the playlist, or null when cancelled or when a feed cannot be fetched or read
         */
        public Playlist build() {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.assetFolder = ASSET_FOLDER;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.attributes = attributes;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type == AudioItem.TrackType.PODCAST && state != ExpanderState.RESOURCES) {
                    try {
                        readFeed(files[i], playlist.items);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = ExpanderState.FAILED;
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (isCancelled()) {
                return null;
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one item a feed episode: its title, description and enclosure URL
         */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch */
        public long savedMillisecs;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist from the file
         * @throws java.io.FileNotFoundException - when the file is absent
         * @throws IOException - when it cannot be read or is not a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                savedMillisecs = json.getLong("savedMillisecs");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.trackIndex = json.getInt("trackIndex");
                loaded.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("trackType")));
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                loaded.attributes = readMap(json, "attributes");
                loaded.options = readMap(json, "options");
                loaded.metadata = readMap(json, "metadata");
                loaded.extras = readMap(json, "extras");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist, stamped with the time, to the file
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedMillisecs", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", (playlist.source != null) ? playlist.source.name() : null);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("assetFolder", playlist.assetFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("trackIndex", playlist.trackIndex);
                json.put("position", playlist.position);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", audioItem.uri)
                            .put("title", audioItem.title)
                            .put("description", audioItem.description)
                            .put("album", audioItem.album)
                            .put("artist", audioItem.artist)
                            .put("year", audioItem.year)
                            .put("trackType", audioItem.trackType.name()));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                writeMap(json, "attributes", playlist.attributes);
                writeMap(json, "options", playlist.options);
                writeMap(json, "metadata", playlist.metadata);
                writeMap(json, "extras", playlist.extras);
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write the playlist to " + fileName, e);
            }
        }

        private static Map<String, String> readMap(JSONObject json, String key) throws JSONException {
            JSONObject object = json.optJSONObject(key);
            if (object == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, object.getString(name));
            }
            return map;
        }

        private static void writeMap(JSONObject json, String key, Map<String, String> map) throws JSONException {
            if (map != null) {
                json.put(key, new JSONObject(map));
            }
        }
    }
}
