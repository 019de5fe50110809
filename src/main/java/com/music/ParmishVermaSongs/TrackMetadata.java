package com.music.ParmishVermaSongs;

/**
 * What is known of a track besides its playlist entry: for a live stream, its Shoutcast status
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String streamTitle;
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackMetadata(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The one shared instance that stands for no metadata */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing, never null */
    public String getStreamTitle() {
        return streamTitle;
    }
}
