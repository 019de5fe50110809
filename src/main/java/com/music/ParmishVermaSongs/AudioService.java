package com.music.ParmishVermaSongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the screen's playlist with a MediaPlayer: a bundled track from the app's
 * assets, a downloaded track from the download cache, any other track or live stream from its URL.
 * Every change of state, track, title and position is sent as a local broadcast.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Stopped, Paused, Preparing }

    private static final String ACTION_PREFIX = "com.music.ParmishVermaSongs.audio.action.";
    private static final String EXTRA_PREFIX = "com.music.ParmishVermaSongs.extra.";
    private static final String BROADCAST_PREFIX = "com.music.ParmishVermaSongs.broadcast.";
    /**
     * The download cache file the screen keeps its cache map under
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Milliseconds between two position broadcasts while playing
     */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * The running service, for the playlist manager's static calls
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds; used once
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener listener = new PlayerListener();
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track in the player, null while stopped
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean prepared;
    /**
     * Whether a track starts at the position its cache entry saved
     */
    private boolean shouldResume = true;
    /**
     * Where the track being prepared starts
     */
    private int preparedStart;
    /**
     * Set when the playlist the service plays is being replaced by its expansion
     */
    private volatile boolean playlistExpanding;
    /**
     * A play request waiting for its playlist to load: the playlist's id and the track's index
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                        .putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads: a play
     * request that waits for this playlist plays its track
     * @param loaded - the loaded playlist
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, before a playlist is replaced by its
     * expansion. The screen hands the expanded instance over afterwards; its indexes may differ
     * from the old one's, so setPlaylist then points it at the track in the player.
     * @param playlist - the playlist as it was before expansion
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.playlistExpanding = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held: load it, then play (onPlaylistLoaded)
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                savePosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            if (prepared) {
                savePosition(player.getCurrentPosition());
            }
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                moveTo();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                moveTo();
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        if (playlistExpanding && playlist != null && playlist != this.playlist && playlist.isSamePlaylist(this.playlist)) {
            playlistExpanding = false;
            if (currentItem != null && !AudioItem.sameTrack(playlist.getCurrentItem(), currentItem)) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (AudioItem.sameTrack(playlist.getItem(i), currentItem)) {
                        playlist.setCurrentIndex(i);
                        break;
                    }
                }
            }
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Plays the track at the index, or with no valid index the playlist's current one (or the
     * first). The paused track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        boolean sameTrack = playlist.isCurrentIndex(index) && currentItem != null
                && AudioItem.sameTrack(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack) {
            playlist.setCurrentIndex(index);
            prepareCurrent();
        }
    }

    /**
     * After a move to the previous or next track: plays it if a track was playing, else leaves
     * the player stopped on it
     */
    private void moveTo() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            prepareCurrent();
        } else {
            stop();
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }
    }

    /**
     * The downloaded file of the URL in the screen's download cache
     * @param url - the track's URL
     * @return - the file, or null when the cache holds none
     */
    static File getCachedFile(String url) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        File file = (cacheMap != null && cacheMap.isCached(url)) ? new File(cacheMap.getPath(url)) : null;
        return (file != null && file.isFile()) ? file : null;
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; onPrepared starts it
     */
    private void prepareCurrent() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        preparedStart = startPosition;
        startPosition = 0;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        boolean tracked = cacheMap != null && cacheMap.isTracked(item.uri);
        if (shouldResume && tracked && cacheMap.getItem(item.uri).playbackPosition > 0) {
            preparedStart = cacheMap.getItem(item.uri).playbackPosition;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            File cached = getCachedFile(item.uri);
            if (cached != null) {
                streaming = false;
                player.setDataSource(cached.getPath());
            } else if (item.isUrl()) {
                streaming = true;
                player.setDataSource(item.uri);
            } else {
                streaming = false;
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Stops playing, keeping the playlist and its current index
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * The current track cannot be played: stops and sends the error
     */
    private void fail() {
        AudioItem item = currentItem;
        stop();
        String name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, name)));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Keeps the position in the current track's cache entry, if the download cache tracks it
     */
    private void savePosition(int millis) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && currentItem != null && cacheMap.isTracked(currentItem.uri)) {
            cacheMap.setPlaybackPosition(currentItem.uri, millis);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (preparedStart > 0) {
                mp.seekTo(preparedStart);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }

        /**
         * At a track's natural end the playlist moves on as its repeat and shuffle modes say; at
         * its end with repeat off the player stops
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            savePosition(0);
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                prepareCurrent();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    }
}
