package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522385_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Once set, this stays true for the life of this instance, so every later LOAD or EXPAND still
     * queued on it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This is static so the playlist outlives the service, which is destroyed once its queue
     * drains.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    private static final String PKG_NAME = "com.music.ParmishVermaSongs.Audio522385.PlaylistManager";
    private static final String PKG_ACTION_PREFIX = PKG_NAME + ".action.";
    private static final String PKG_EXTRA_PREFIX = "com.music.ParmishVermaSongs.PlaylistManager.extra.";
    private static final String PKG_BROADCAST_PREFIX = PKG_NAME + ".broadcast.";
    private static final String PREFIX_SHARED_PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = PKG_ACTION_PREFIX + "LOAD";
    static final String EXTRA_MAX_AGE_MILLISECS = PKG_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String ACTION_EXPAND = PKG_ACTION_PREFIX + "EXPAND";
    static final String EXTRA_FILES_RES_ID = PKG_EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = PKG_EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PKG_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String ACTION_SAVE = PKG_ACTION_PREFIX + "SAVE";

    static final String ACTION_CANCEL = PKG_ACTION_PREFIX + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PKG_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PKG_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PKG_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = PKG_BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_STATUS = PKG_EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = PKG_EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = PKG_EXTRA_PREFIX + "FILENAME";

    public Audio522385_PlaylistManager() {
        super(Audio522385_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    // Factory
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio522385_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // The base prefix that all ACTION and BROADCAST keys start with
    public static String getActionPrefix() {
        return PKG_NAME + ".";
    }

    // Saves the playlist to the designated file
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Guard against bad input
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            // A null or empty file name is reported as ERROR_SAVING. When the name is null, the
            // error broadcast carries no file name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
            return;
        }

        try {
            // Save the playlist to the designated file
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // Attempts to load the selected playlist from the designated file,
    // enforcing the specified maximum age of the playlist, if it exists
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            final long start = System.currentTimeMillis();
            loader.load(this, fileName);

            // A failed or cancelled load returns null; a failure gives ERROR_LOADING, and a
            // cancelled load leaves status to the caller.
            if (loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                result = null;
            } else {
                // If a positive maxAgeMillisecs value has been specified, check to see if the playlist
                // is older than that amount in milliseconds;
                // if it is, return null and set the status to 'STALE'.
                final long elapsed = start - loader.savedMillisecs;
                // A negative elapsed time means the saved timestamp is later than now, and that
                // counts as stale too. For example, with maxAge 86,400,000 (one day), a playlist
                // saved 90,000,000 ms before start is stale.
                if ((maxAgeMillisecs > 0) && ((elapsed < 0) || (elapsed > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;

                } else {
                    // Build a result Playlist filled with the retrieved values.
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }

        } catch (FileNotFoundException fnfe) {
            // A missing file is an expected case; it gives NOT_FOUND with no stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    // Returns the current status of the PlaylistManager component
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        // The one-pass loop lets break skip straight to the return with UNKNOWN.
        do {
            // Get access to the shared preferences storage, if possible
            final SharedPreferences sharedPreferences =
                    contextWrapper.getSharedPreferences(PKG_NAME, MODE_PRIVATE);
            if (sharedPreferences == null) {
                break;
            }

            // If possible, get the PlaylistStatus entry from the shared preferences storage
            if (sharedPreferences.contains(PREFIX_SHARED_PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name does not match any
                // PlaylistStatus constant.
                readStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString(PREFIX_SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }

        } while (false);

        return readStatus;
    }

    // Returns whether or not the current playlist is being expanded.
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Returns whether or not the current playlist is being loaded or expanded.
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Returns the current Playlist, if it exists
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Used to set the current Playlist
    static void setCurrentPlaylist(final Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }

    // Returns whether or not the current playlist is being saved or expanded.
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a playlist is being saved, cancel any in-progress playlist loading
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any in-progress playlist expansion
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent == null) {
            return;
        }

        Playlist workPlaylist = null;
        final String workAction = workIntent.getAction();

        if (ACTION_LOAD.equals(workAction)) {
            setStatus(PlaylistStatus.LOADING);

            // If EXTRA_MAX_AGE_MILLISECS is absent, the default below is one day. Intents from
            // createLoadIntent carry 0, which turns the check off.
            final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);

            // Attempt to load the selected playlist from the designated file,
            // enforcing the specified maximum age of the playlist, if it exists
            final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            workPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

            // Cancellation wins over a loaded result, so currentPlaylist stays unchanged.
            // loadPlaylist may already have called AudioService.onPlaylistLoaded by this point.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (workPlaylist == null) {
                // No playlist was successfully loaded;
                Intent doneBroadcast = new Intent();
                doneBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells listeners why nothing loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                doneBroadcast.putExtra(EXTRA_STATUS, status.name());
                doneBroadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(doneBroadcast);

            } else {
                // Save the loaded playlist as the current playlist and broadcast the load completion
                // to let listeners know
                if (workPlaylist != null) {
                    Intent doneBroadcast = new Intent();
                    doneBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a load fully succeeds and was not
                    // cancelled.
                    currentPlaylist = workPlaylist;
                    doneBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    doneBroadcast.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                    broadcaster.sendBroadcast(doneBroadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(workAction)) {
            // Indicate that we are now working to expand the current playlist
            setStatus(PlaylistStatus.EXPANDING);

            // This takes a local copy so that a concurrent setCurrentPlaylist cannot change which
            // playlist gets expanded.
            final Playlist savedCurrentPlaylist = currentPlaylist;
            if (savedCurrentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expand the current playlist based on the resource identifiers that have been passed
            // in; these provide the track source files, titles, descriptions and track types.
            final String savePlaylistId = savedCurrentPlaylist.id;
            final int filesResId =
                    workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId =
                    workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId =
                    workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);

            // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveExpanded = !"".equals(fileName) &&
                    workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Resources res;
            final boolean expansionCancelled;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savedCurrentPlaylist.id);
                res = null;
                expansionCancelled = true;

            } else {
                res = ((savedCurrentPlaylist == null) ? null : getResources());
                expansionCancelled = ((res == null) || ((expander = new Playlist.PlaylistExpander(
                        savedCurrentPlaylist.id,
                        savedCurrentPlaylist.name)) == null));
            }

            if (expansionCancelled) {
                workPlaylist = null;

            } else {
                // Get the arrays of resource file items for files, titles, descriptions, and track types
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descsResId);
                final String[] trackTypes = res.getStringArray(typesResId);
                // The expanded playlist keeps the attributes, options, metadata and extras of the
                // current one.
                expander.attributes = savedCurrentPlaylist.attributes;
                expander.options = savedCurrentPlaylist.options;
                expander.metadata = savedCurrentPlaylist.metadata;
                expander.extras = savedCurrentPlaylist.extras;

                workPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }

            if (expansionCancelled) {
                // The cancel was reported above

            } else if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savePlaylistId);

            } else if (workPlaylist == null) {
                // No playlist was successfully expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, savePlaylistId);

            } else {
                // Make the expanded playlist the current playlist, broadcast the expansion
                // and save it if requested
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, and this happens
                // before currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(savedCurrentPlaylist);

                if (workPlaylist != null) {
                    Intent doneBroadcast = new Intent();
                    doneBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = workPlaylist;
                    doneBroadcast.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                    broadcaster.sendBroadcast(doneBroadcast);

                    // Saving runs after the expansion broadcast, so status moves on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(workPlaylist, fileName);
                    }
                }
            }

        } else if (ACTION_SAVE.equals(workAction)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are rejected.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(workAction)) {
            // NOOP
        }
    }

    @Override
    public int onStartCommand(final Intent startIntent, final int flags, final int startID) {
        // ACTION_CANCEL is caught here on the main thread, before it is queued, so it can flag a
        // job that is already running on the worker thread. The flag has to be set here because
        // onHandleIntent only sees this intent after the running job ends.
        if ((startIntent != null) && (ACTION_CANCEL.equals(startIntent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() ends the service even with intents still queued, and onDestroy then
            // cancels any loader or expander that is still running.
            stopSelf();
        }

        // The cancel intent is still queued through super; onHandleIntent treats it as a no-op.
        return super.onStartCommand(startIntent, flags, startID);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent doneBroadcast = new Intent();
        doneBroadcast.setAction(BROADCAST_ERROR);
        doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status name, so callers must call setStatus before
        // broadcastError.
        doneBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            doneBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            doneBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(doneBroadcast);
    }

    /**
     * The status is kept in memory for the broadcasts and also persisted so other components can
     * read it through readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFIX_SHARED_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent doneBroadcast = new Intent();
        doneBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        doneBroadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(doneBroadcast);
    }

    private void persistStatus(final String preferenceName, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PKG_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
                spEditor.putString(preferenceName, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; this runs on the worker thread.
                spEditor.commit();
            }
        }
    }
}
