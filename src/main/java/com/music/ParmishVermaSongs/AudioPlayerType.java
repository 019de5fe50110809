package com.music.ParmishVermaSongs;

/**
 * How the player gets its audio
 */
public enum AudioPlayerType {
    STREAM
}
