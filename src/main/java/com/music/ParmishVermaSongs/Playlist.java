package com.music.ParmishVermaSongs;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SHELL (issue 4): signatures only, to be filled in.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum PlaylistSource { AUTOMATIC }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public PlaylistSource source;
    public String ownerClassName;
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int trackIndex = -1;
    public int position;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public Map<String, String> attributes;
    public Map<String, String> options;
    public Map<String, String> metadata;
    public Map<String, String> extras;

    Playlist() {
    }

    public Playlist(PlaylistLoader loader, Context context) {
    }

    public static void checkInitialized() {
    }

    public static boolean isExpandable(Context context) {
        return false;
    }

    public int size() { return items.size(); }
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
    public int getCurrentIndex() { return trackIndex; }
    public void setCurrentIndex(int index) { trackIndex = index; }
    public AudioItem getCurrentItem() { return getItem(trackIndex); }
    public boolean isCurrentIndex(int index) { return index == trackIndex; }
    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
    public boolean isSamePlaylist(Playlist other) { return other != null && ObjectUtils.equal(id, other.id); }
    public void shuffle() { }
    public boolean advance(AdvanceReason reason) { return false; }
    public boolean previous() { return false; }
    public String getCacheKey(int index) { return null; }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, RESOURCES, DONE, FAILED, CANCELLED }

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

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return null; }
        public void cancel() { state = ExpanderState.CANCELLED; }
        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long savedMillisecs;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String fileName) throws IOException { }
        public void save(Context context, String fileName) throws IOException { }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
    }
}
