package com.music.ParmishVermaSongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SHELL (issue 5): signatures only, to be filled in.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Stopped, Paused, Preparing }

    public int startPosition;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setShouldResume(boolean shouldResume) { }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public boolean hasTrack() { return false; }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public void seekTo(int millis) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public String getPlayAction() { return "com.music.ParmishVermaSongs.audio.action.PLAY"; }
    public String getPauseAction() { return "com.music.ParmishVermaSongs.audio.action.PAUSE"; }
    public String getStopAction() { return "com.music.ParmishVermaSongs.audio.action.STOP"; }
    public String getPreviousAction() { return "com.music.ParmishVermaSongs.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.music.ParmishVermaSongs.audio.action.NEXT"; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
