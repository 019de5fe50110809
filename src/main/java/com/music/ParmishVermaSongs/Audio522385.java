/*
 * Runs an audio playlist screen with a small player bar, a track list, and per-track long-press
 * actions. onStart binds the playback service and the cache service and registers three local
 * broadcast receivers; onStop undoes all of it. The playlist comes from one of two places:
 * onCreate builds it straight from four resource arrays, or a playlist manager service loads,
 * expands and saves it as JSON and reports back by broadcast. The playlist field, audioService and
 * audioCacheService are shared by the receivers, the two service connections, the menus and the
 * background CacheSyncTask. When the playback service connects, it either takes this screen's
 * playlist or hands over its own copy, and then any requested autoplay starts.
 */
package com.music.ParmishVermaSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The list adapter reports taps and long-press menu requests as adapter positions. Every handler
 * below uses those positions directly as playlist indices, so the adapter must show the playlist
 * in its own order.
 */
public class Audio522385 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
	 * them, so these handlers only run between onStart and onStop and only receive in-process
	 * broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public String[] getParentClassNamesArray()
	{
		// onCreate reads the same array to work out activityIndex, so a change to its entries
		// changes both the parent lookup and the title used in share text.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio522385_activity_title);
	}
	
	private static String getAnalyticsEventName()
	{
		// Lowercases "Audio" and appends the suffix, so every call returns "audio_event".
		String name = "Audio".toLowerCase();
		name += "_event";
		return name;
	}
	
	/**
	 * Stays -1 until onCreate matches this class against the parent-class array, and stays -1 if
	 * nothing matches. It is passed to ActivityTitles.getTitle when building fallback share text.
	 */
	int activityIndex = -1;
	
	/**
	 * A static resolver, so every instance of this screen shares it. isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
	 * handlers and kept across recreation. A restored true value makes onCreate load the playlist
	 * with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose metadata is being fetched. Context-menu group 6 sets it and onPrepareDialog
	 * reads it. Completion, failure, cancel and onDestroy clear it. It is saved as a parcelable,
	 * and a non-null restored value marks the screen as still retrieving.
	 */
	AudioItem pendingTrackItem;
	
	// AudioServiceReceiver
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// Broadcasts are only acted on when the service is playing this screen's playlist.
			// Even then TRACK_CHANGED stays false, so a track change only reaches the UI through
			// the state and text broadcasts that accompany it.
			boolean processAction = false;
			
			// If the current playlist is not the one the audio service is playing, don't process broadcast actions
			if (isPlayingCurrentPlaylist()) {
				
				if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.STATE_CHANGED", action))
					processAction = true;
				else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.TRACK_CHANGED", action))
					processAction = false; // intentionally do not refresh UI
				else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.POSITION_CHANGED", action))
					processAction = true;
				else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED", action))
					processAction = true;
				else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.ERROR", action))
					processAction = true;
			}
			
			if (processAction) {
				
				// The service sends the position as an int extra, defaulting to 0. The same value
				// sets the seek bar and, after formatting, the elapsed-time text, so both stay in
				// step.
				if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.POSITION_CHANGED", action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.music.ParmishVermaSongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else {
					
					if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.STATE_CHANGED", action)) {

						String stateAsString = intent.getStringExtra("com.music.ParmishVermaSongs.extra.STATE");

						// Enum.valueOf throws NullPointerException if the STATE extra is missing
						// and IllegalArgumentException for a name the enum does not define, so the
						// sender must always include a valid state name.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
						
						switch (state)
						{
						// Playing: refresh everything from the service, show the pause button
						// (updatePlayPauseButtons checks the playlist again), and stop any pause
						// blink so the time stays visible.
						case Playing:
							{
								updatePlayerUi();
								updatePlayPauseButtons(true);
								stopTitleBlink();
							}
							break;
							
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it. The title is blanked unless
						// it already shows the no-track text, which keeps that message in place.
						case Stopped:
							{
								if (seekBar == null)
									seekBar = (SeekBar)findViewById(R.id.seekbar);
								if (seekBar != null)
									seekBar.setProgress(0);
								setCurrentTime("0:00");
								updatePlayPauseButtons(false);
								stopTitleBlink();
		
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}
							break;

						// Paused starts the blink only when the blinker is not already running.
						// The running flag stops a repeated Paused broadcast from posting a second
						// copy of the runnable.
						case Paused:
							{
								updatePlayPauseButtons(false);
								if (titleBlinker != null) {
									if (!titleBlinker.running) {
										titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
										titleBlinker.running = true;
									}
								}
							}
							break;
		
						// Preparing shows the service's now-playing text and the pause button
						// straight away (enabled is true), and resets the position to 0:00 until
						// playback reports real progress.
						case Preparing:
							{
								if (audioService != null)
									setTrackTitle(audioService.getNowPlayingText());
								updatePlayPauseButtons(true);
								stopTitleBlink();
								if (seekBar != null)
									seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
							break;

						default:
							break;
						}
						
						// Each state change refreshes every row, because the adapter shows
						// per-track playback state. recyclerView is assumed to exist here, as
						// onCreate sets it.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED", action)) {
						
						// A null or empty now-playing text becomes the no-track message. A real
						// text is replaced by an empty title while the service is stopped,
						// matching the Stopped branch above, unless the title already reads
						// no-track.
						String trackTitle = intent.getStringExtra("com.music.ParmishVermaSongs.extra.NOW_PLAYING_TEXT");
						if (trackTitle == null || trackTitle.length() == 0)
							trackTitle = getString(R.string.no_track);
						else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
						
						setTrackTitle(trackTitle);
					}
					else if (TextUtils.equals("com.music.ParmishVermaSongs.broadcast.ERROR", action)) {
						// Errors reuse the title line for their message. A null message leaves the
						// current title unchanged.
						String message = intent.getStringExtra("com.music.ParmishVermaSongs.extra.ERROR_MESSAGE");
						if (message != null)
							setTrackTitle(message);
					}
				}
			}
		}
	}
	
	// SetRingtoneReceiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if (TextUtils.equals("com.music.ParmishVermaSongs.SetRingtoneService.RINGTONE_SET", action)) {
			}
			else if (TextUtils.equals("com.music.ParmishVermaSongs.SetRingtoneService.ERROR", action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * One day (86,400,000 ms). This is the maximum age of a saved playlist file that the manager
	 * may reuse on a normal load. onCreate passes 0 instead when the screen is being rebuilt
	 * around a pending or open track-info dialog.
	 */
	private static final long PLAYLIST_REFRESH_FREQUENCY_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// PlaylistManagerReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// PLAYLIST_LOADED: the manager has read the JSON file and published the result through
			// its static getCurrentPlaylist.
			if (TextUtils.equals("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_LOADED", action)) {
				
			    // Computed before the playlist field is replaced, because it tests whether the
			    // service holds no playlist or the one this screen had. Only then does the service
			    // get the new list.
			    boolean playCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			    
			    // Resolved before the swap so the stored preferences override whatever modes were
			    // saved in the file.
			    Playlist.RepeatMode repeatMode = resolveRepeatMode();
			    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			    
			    Playlist loadedPlaylist = Audio522385_PlaylistManager.getCurrentPlaylist();
			    if (loadedPlaylist != null) {
			    	
		    	    playlist = loadedPlaylist;
		    	    playlist.repeatMode = repeatMode;
		    	    playlist.shuffleMode = shuffleMode;
		    	    
		    	    // Syncing before refreshing the adapter lets the loaded list take over the
		    	    // service's current-track index, so the list draws the right row as current.
		    	    syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					
					// Writes the loaded list straight back through the manager. savePlaylist also
					// republishes it as the manager's current playlist.
					savePlaylist();
					if (playCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// If the service is paused on this playlist, the paused-title blink restarts,
					// as in the Paused broadcast branch.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							if (!titleBlinker.running) {
								titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
								titleBlinker.running = true;
							}
						}
					}
			    }
			}
			else if (TextUtils.equals("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", action))
			{
				// NOT_LOADED means the manager had no usable saved file, so the list is rebuilt
				// from resources through the expand request.
				expandPlaylist();
			}
			else if (TextUtils.equals("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_EXPANDED", action))
			{
			    // EXPANDED follows the same swap as LOADED but does not save here, because
			    // expandPlaylist already asked the manager to save after expanding.
			    boolean playCurrentTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			    
			    Playlist.RepeatMode repeatMode = resolveRepeatMode();
			    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist = Audio522385_PlaylistManager.getCurrentPlaylist();
			    if (loadedPlaylist != null) {
			    	
		    	    playlist = loadedPlaylist;
		    	    playlist.repeatMode = repeatMode;
		    	    playlist.shuffleMode = shuffleMode;

		    	    syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					
					if (playCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
			    }
				
				// Runs whether or not a playlist came back, so the refresh spinner cannot stay
				// expanded after an expand finishes.
				hideRefreshAction();
			}
			else if (TextUtils.equals("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_SAVED", action))
			{
			}
			else if (TextUtils.equals("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.ERROR", action))
			{
				// The status travels as an enum name. Only ERROR_EXPANDING has an effect, and it
				// collapses the spinner that expandPlaylist opened.
				String statusAsString = intent.getStringExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.STATUS");
				if (statusAsString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);

					switch (status)
					{
					case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	// Hands the loaded playlist to the audio service, carrying over the current track position.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing unless both the service and the loaded list exist. When the service has no
		// playlist yet, the transfer step is skipped and the loaded list is installed as is.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				// Checks whether the service's playlist still matches this screen's current list.
				// An identical reference counts as a match without comparing. Otherwise all ten
				// fields must be equal, including items, shuffle order and position.
				boolean samePlaylist = true;
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						samePlaylist = ObjectUtils.equal(servicePlaylist.source, playlist.source)
								&& ObjectUtils.equal(servicePlaylist.id, playlist.id)
								&& ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
								&& ObjectUtils.equal(servicePlaylist.assetFolder, playlist.assetFolder)
								&& ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
								&& ObjectUtils.equal(servicePlaylist.trackIndex, playlist.trackIndex)
								&& ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
								&& ObjectUtils.equal(servicePlaylist.position, playlist.position)
								&& ObjectUtils.equal(servicePlaylist.items, playlist.items)
								&& ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
					}
					else {
						// With no local playlist, the service's list cannot match, so the index
						// transfer below runs.
						samePlaylist = false;
					}
				}
				if (!samePlaylist)
				{
					// A loaded list that is a different playlist from the service's returns here
					// without being handed to the service, so the service keeps playing its own
					// list.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// The new playlist has the same id as the current playlist in the service.
					// Transfer the position of the current track.
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is reused only when it still points at the item
					// actually playing. Otherwise the loaded items are searched, first with equals
					// and then by case-insensitive URI. For example, a playing "A.mp3" matches a
					// loaded "a.mp3" at index 0.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null)
						{
							if (loadedPlaylist.items != null) {
								for (int ii = 0, count = loadedPlaylist.items.size(); ii < count; ii++) {
									if (item.equals(loadedPlaylist.items.get(ii))) {
										index = ii;
										break;
									}
								}
							}
							if (index == -1)
							{
								String fromUri = item.uri;
								if (loadedPlaylist.items != null && fromUri != null) {
									for (int ii = 0, count = loadedPlaylist.items.size(); ii < count; ii++) {
										if (fromUri.equalsIgnoreCase(loadedPlaylist.items.get(ii).uri)) {
											index = ii;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one outside the loaded list, leaves that list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// Copying the service's state lets saveListPosition later record whether playback
				// was running, paused or stopped.
				loadedPlaylist.playerState = audioService.getState();
			}
			
			// startPosition is reset to 0 on every handoff, so the service does not seek into the
			// new list from an old offset.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Runs on an AsyncTask background thread after the cache service binds. It compares each
	 * playlist item's cache entry with the files on storage and with what the player is actually
	 * doing. It returns a Boolean telling onPostExecute whether rows need redrawing. onStop
	 * cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/* package */ Audio522385 activity;
		
        @Override
    	protected void onCancelled()
        {
        }
        
    	@Override
        protected Object doInBackground(Object[] params)
    	{
			boolean playlistChanged = false;
    		
    		if (activity.playlist != null && activity.audioCacheService != null) {
    			
    			// Read-only media counts as mounted here, because this task only checks whether
    			// files exist. isStorageMounted, used for ringtones, accepts only read-write.
    			String storageState = Environment.getExternalStorageState();
    			boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
    			// The network check only decides whether QUEUED entries start downloading; the
    			// existence checks below run even when downloads are not allowed.
    			boolean networkAvailable = NetworkChecker.isDownloadAllowed();
    			
    			if (activity.audioService != null) {
    				// When another playlist is playing, currentItem is the empty item, so no row
    				// is treated as the current track.
    				boolean playerActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    				AudioItem currentItem = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
    			
	    			int count = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{    				
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							
							boolean isCurrentTrack = false;
							// URIs are normalized and compared without case, so differently
							// written forms of the same address still count as the current track.
							if (currentItem != null && item.uri != null && currentItem.uri != null)
								isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
		
							if (activity.audioCacheService.isItemTracked(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// Patched entries are kept only while their file can still be
								// found. If storage is unmounted or the file has gone, retention
								// is released and the row must be redrawn.
								if (cacheItem.isPatched)
								{
									if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName)))
									{
										// The cached file is missing. Remove the (patched in) cache item.
										activity.audioCacheService.setItemRetained(fromUri, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
								{
									if (storageMounted && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemRetained(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemState.NONE);
									playlistChanged = true;
								}
								
								CacheItem.ItemState state = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream.
								// Otherwise it stays queued for a later run.
								if (networkAvailable && state == CacheItem.ItemState.QUEUED)
								{
									// Queue podcast audio that is not a live stream.
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{						
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING)
										&& (!playerActive || !isCurrentTrack))
								{
									// The service is no longer playing this file.
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemState.STOPPED);
									playlistChanged = true;
								}
							}
							
							// The current track's entry is overwritten with the live player state.
							// A player that is neither playing nor paused skips the entry through
							// continue and leaves it unchanged.
							if (playerActive && isCurrentTrack)
							{
								// Set the item to the actual service state.
								CacheItem.ItemState serviceState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										serviceState = CacheItem.ItemState.STREAMING;
									else
										serviceState = CacheItem.ItemState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused())
										continue;
									serviceState = CacheItem.ItemState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(fromUri, serviceState);
								playlistChanged = true;
							}
						}
					}
    			}
    			else {
    				// Without a bound playback service, only file existence is reconciled. Patched
    				// entries whose file is present, and entries not in the DOWNLOADED state, are
    				// skipped.
    				int count = activity.playlist.size();
    				for (int i = 0; i < count && !isCancelled(); i++)
    				{
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null)
    					{
    						String fromUri = item.uri;
    						if (activity.audioCacheService.isItemTracked(fromUri))
    						{
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
    							if (cacheItem.isPatched)
    							{
    								if (storageMounted && activity.cachedFileExists(cacheItem.fileName))
    									continue;
    								activity.audioCacheService.setItemRetained(fromUri, false);
    							}
    							else
    							{
    								if (cacheItem.state != CacheItem.ItemState.DOWNLOADED)
    									continue;
    								if (storageMounted && activity.cachedFileExists(cacheItem.fileName))
    									activity.audioCacheService.setItemRetained(fromUri, true);
    								else
    									activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemState.NONE);
    							}
    							playlistChanged = true;
    						}
    					}
    				}
    			}
    		}
    		
    		return playlistChanged;
    	}
    	
        @Override
        protected void onPostExecute(Object result) {
        	
        	// Runs on the UI thread. The adapter is only refreshed when something changed and the
        	// task was not cancelled, for example by onStop, between the background work and this
        	// call.
        	Boolean playlistChanged = (Boolean)result;

        	if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
        	}
        }
	}
	
	// Audio-specific members
	
	private AudioService audioService;
	/**
	 * Set when the cache service connects. Several context-menu actions fall back to sending
	 * intents to AudioCacheService when this is still null.
	 */
	private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingAction;

    /**
     * Together with pendingRingtoneIndex, this holds a ringtone request across the permission and
     * settings round trips; -1 means nothing is pending. Every exit path of those flows sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    
    /* package */ MetadataLoaderTask metadataTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so a bind that failed is tried again on the next
     * onStart.
     */
    private boolean cacheBound;
    
    private AudioPlayerType audioPlayerType = AudioPlayerType.STREAM;
    
    /**
     * Stops onStart from starting a second bind while one is still in flight, for example when
     * playTrack has already bound. onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    
    /**
     * These four flags decide both which context-menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    
	private boolean shareMenuVisible = true;

	int trackInfoScrollY;

	String trackInfoTitle;		
	String trackInfoAlbum;		
	String trackInfoArtist;		
	String trackInfoYear;		
	String trackInfoShoutcast;	
	String trackInfoDescription;
    /**
     * Marked volatile because loader callbacks write it and isNewUrl reads it. A stream whose
     * metadata fetch failed is not fetched again while its URL is stored here.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
    /**
     * Set when the system retains state for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    
	/**
	 * True when the playlist comes from the manager service. It chooses the load path in onCreate,
	 * the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
    
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes that item.
     */
    private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it once
	 * refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
    /**
     * Asks for track 0 to start when the service connects or the adapter refreshes. onCreate sets
     * it to false, and both consumers clear it after use.
     */
    private boolean pendingRefresh;
    /**
     * Track index from the intent's "AutoPlayTrack" extra; -1 means none. It is consumed either
     * when the service connects or by refreshAdapter, whichever runs first with a service
     * available.
     */
    private int autoPlayTrack = -1;
    
	private MenuItem refreshMenuItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView titleView;
	
	private int toolbarColor;
    /**
     * Starting value for control tints. applyToolbarTheme replaces it when the toolbar theme
     * resolves or a swatch color arrives, and inactiveColor is then derived from it.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
	
    /**
     * IDs used with the showDialog, onCreateDialog and onPrepareDialog lifecycle methods.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_METADATA = 3;

	/**
	 * The last text passed to setTrackTitle, even when the title view was missing. It is saved
	 * across recreation and compared with the no-track string to decide whether to overwrite the
	 * title.
	 */
	String statusText;

	/**
	 * One Toast is reused, so repeated shuffle or repeat toggles replace its text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	
	private static final String KEY_LAST_BAD_URL = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Created on the thread that builds the activity, so the runnables that loader callbacks post
	 * through it touch dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private boolean titleVisible = false;
	
	private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; a cleared reference leaves audioService
			// null, which the checks below handle.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// run the blinker
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					if (!titleBlinker.running) {
						titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
						titleBlinker.running = true;
					}
				}
			}

			// An empty service receives this screen's playlist. A service already holding the same
			// playlist is adopted instead, so the screen, the adapter and the service all share
			// one object for track index and shuffle state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setShouldResume(false);
				} else {
		    		if (playlist.isSamePlaylist(servicePlaylist)) {
		    			playlist = servicePlaylist;
			  			audioService.startPosition = 0;
			  			audioService.setShouldResume(false);
	
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay wins over pendingRefresh, and both are reset here, so refreshAdapter
				// will not start the same track again.
				if (autoPlayTrack >= 0) { // autoplay
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) { // new playlist
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			AudioCacheService cacheService = audioCacheService;
			// Switches the cache service to the main cache file. With no map loaded, the file is
			// just set. If another named file is active, its map is stored and saved first. For
			// example, an active "x.dat" is saved before switching to "audio_cache.dat".
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap == null) {
					cacheService.setCurrentFile(cacheFilename, false);
				}
				else {
					if (!cacheFilename.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.setCurrentFile(cacheFilename, true);
						}
						else {
							AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentFile);
							cacheService.setCurrentFile(cacheFilename, false);
						}
					}
				}
			}
			
			// A separate cache file for this screen is merged into the main one by
			// AudioCacheLoader, which is asked to delete it afterwards. This runs only if that
			// file exists and is not already the active one.
			AudioCacheService audioCache = audioCacheService;
			final String transientFilename = "Audio522385_cache.dat";
			if (transientFilename.length() > 0
					&& !AudioCacheService.isNotFound(audioCache, transientFilename)
					&& !transientFilename.equals(audioCache.currentFile)) {
				Intent intent = new Intent(audioCache, AudioCacheLoader.class);
				intent.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", transientFilename);
				intent.putExtra("com.music.ParmishVermaSongs.extra.MERGE_AND_DELETE", true);
				audioCache.startService(intent);
			}
			// The sync task starts only after binding because it needs audioCacheService. A new
			// task is created on each connection, as an AsyncTask runs only once.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio522385.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingAction = null;
		}
	};
    
	/**
	 * Each run flips the elapsed-time view between visible and invisible. Paused states start it,
	 * and stopTitleBlink ends it with the view left visible.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(
		new Runnable() {
			@Override 
			public void run() {
				if (currentTimeView != null) {
					if (titleVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleVisible = !titleVisible;					
				}
			}
		});

	/**
	 * These three keys live in the activity's own getPreferences file, separate from the shared
	 * player preferences that hold shuffle and repeat.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * The preference stores the enum's name() and is read back with valueOf, so renaming an enum
	 * constant makes an old stored value throw.
	 */
	private static final String AUDIO_PLAYER_SHUFFLE_MODE = "PLAYLIST_MODE";
	
	/**
	 * Only SHUFFLE gets the active tint and keeps its current drawable. SEQUENTIAL and any other
	 * mode reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local list right away; turning it off only changes
			// the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean useOriginalShuffledPlaylist = false;
				// The service copies the screen's shuffle order when the sizes match or the
				// service list is empty, so both step through tracks in the same sequence. For
				// example, orders of 12 and 12 items are copied, while 12 against 10 makes the
				// service shuffle on its own.
				if (playlist != null && playlist.shuffleOrder != null) {
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						useOriginalShuffledPlaylist = true;
					}
				}
				if (useOriginalShuffledPlaylist == false) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				// commit() writes synchronously, so the next resolveShuffleMode call already sees
				// the new value.
				editor.putString(AUDIO_PLAYER_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/* package */ Playlist.ShuffleMode resolveShuffleMode()
	{
		// storedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist, service
		// and default branches only apply when it returns null.
		Playlist.ShuffleMode shuffleMode = storedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	private static final String AUDIO_PLAYER_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * ONE_TRACK swaps in the single-repeat icon. ONE_TRACK and ALL_TRACKS are tinted active, and
	 * OFF and any other value are tinted inactive with the plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the new mode directly, while the local list only has its field set, so
		// both agree without reloading.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(AUDIO_PLAYER_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/* package */ Playlist.RepeatMode resolveRepeatMode()
	{
		// Works like resolveShuffleMode: the stored preference defaults to OFF, so the fallbacks
		// apply only when storedRepeatMode returns null.
		Playlist.RepeatMode repeatMode = storedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio522385_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			// Inflates the player controls into the stub. NO_ID keeps the id declared inside the
			// inflated layout, which onToolbarSwatchReady later looks up.
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often. The other controls only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		// Later code calls methods on recyclerView without a null check, so the layout must
		// contain this id.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the parent-class array by prefixing each entry with the package
		// name. For example, with package p and entry 2 equal to X, a class named p.X gives index
		// 2.
		if (activityIndex == -1) {
			
			String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
					
			String className = this.getClass().getName();
			String appName = getPackageName() + ".";
			
			int index = -1;
			for (int ii = 0, count = parentNames.length; ii < count; ii++) {
			    if (className.equals(appName + parentNames[ii])) {
			    	index = ii;
			    	break;
			    }
			}

			activityIndex = index;
		}
		
		boolean retrieving = false;
		// Rebuilds the dialog text, title, spinner flags and last failed URL after recreation. A
		// saved pending track means a metadata fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				retrieving = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Putting the saved title back right away avoids a brief no-track flash before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_CAN_EXPAND);
		}
	
		// see if we are called with an intent, autoplay from home or normal start from home, or loading notification
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingRefresh = false;
		// When the manager is already loading, for example after rotation, no new request is sent
		// and the screen waits for its broadcast. Otherwise an expandable list is requested from
		// the manager, and a fixed list is built here from resources.
		if (Audio522385_PlaylistManager.isLoading(this) == false) {

			playlistExpandable = Playlist.isExpandable(this);
    		if (playlistExpandable) {
    			
   				needRefreshAction = true;
    				
		    	// Rebuilding around a track-info dialog passes a maximum age of 0. A normal start
		    	// accepts a saved file up to one day old (86,400,000 ms).
		    	boolean reloadOnly = showingTrackInfo || retrieving;
		    	long maxAgeMilliseconds = reloadOnly ? 0 : PLAYLIST_REFRESH_FREQUENCY_MILLISECS;

		    	loadPlaylist(maxAgeMilliseconds);
    		}
    		else {
	        	// The fixed list is built in place from four parallel resource arrays of files,
	        	// titles, descriptions and types, with the same id and owner that expandPlaylist
	        	// uses.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	
	        	expander.id = "Audio522385/playlist_0";
	        	expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;

	        	Resources res = getResources();
	        	expander.addTracks(res.getStringArray(R.array.Audio522385_track_files),
        			res.getStringArray(R.array.Audio522385_track_titles),
        			res.getStringArray(R.array.Audio522385_track_descriptions),
        			res.getStringArray(R.array.Audio522385_track_types));

	        	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	        	expander.shuffleMode = resolveShuffleMode();
	        	expander.repeatMode = resolveRepeatMode();

	        	expander.ownerClassName = this.getClass().getName();
	        	playlist = expander.build();

				refreshAdapter();
    		}
		}
		else {
			// On a first start that finds the manager already busy, the expandable flag is read
			// here, because it was not restored from a saved state.
			if (savedInstanceState == null) { // first-time operation
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio522385_PlaylistManager.isExpanding(this)) { // catching up with background expander
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarTheme to take the colors from the toolbar theme instead of a
		// swatch.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Stops the blinker and leaves the time visible. Only the Paused paths start the blink.
	 */
	private void stopTitleBlink() {
		// Does nothing until setCurrentTime has cached the time view, so an early call leaves the
		// blinker running.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePlayPauseButtons(boolean enabled)
	{
		// The pause button shows only when enabled is true and the service holds this playlist.
		// For example, enabled true while another playlist plays still shows play.
		boolean playing = enabled && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
    	
		int typeNameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		
		return getString(typeNameId);
	}
	
	private static boolean isStorageMounted()
	{
		// Only read-write external storage counts, because setting a ringtone needs more than
		// reading files.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks the path the cache service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
    /**
     * Codes 1 to 3 are storage-permission requests, and each one also selects the ringtone type.
     * Code 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
		// no phone.
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    private boolean canWriteSettings()
    {
    	// From API 23 the user must allow writing system settings; earlier versions always allow
    	// it.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
    	{
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	// The same click listener handles OK and Cancel and tells them apart by the button id.
    	// Dismissing the dialog goes to the cancel listener instead.
    	new AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, listener)
    			.setNegativeButton(android.R.string.cancel, listener)
    			.setOnCancelListener(cancelListener)
    			.create()
    			.show();
    }
    	
    private void requestWriteSettings(final int requestCode, final int index)
    {
    	// The pending fields are stored before the dialog appears, because the answer comes back
    	// later in onActivityResult with only the request code.
    	pendingRequestCode = requestCode;
    	pendingRingtoneIndex = index;
    	
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
		    		// Opens the system screen where the user allows writing settings for this
		    		// package; onActivityResult handles code 50 when the user returns.
		    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.music.ParmishVermaSongs"));
					startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneIndex = -1;
					break;
				}
			}
		}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneIndex = -1;
				}
			});
    }

    /**
     * Records the request first, because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingRingtoneIndex. With the permission already
     * granted, the ringtone is set at once and the pending fields are cleared.
     */
    private void saveRingtoneWithPermission(final int requestCode, final int index)
    {
    	pendingRequestCode = requestCode;
    	pendingRingtoneIndex = index;
    	
		// Without storage permission there are two paths: an explanation dialog when the system
		// advises one, otherwise a direct request. Either way the result arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        // Uses the stored pendingRequestCode, which equals requestCode here,
					        // so the callback picks the right ringtone type.
					        ActivityCompat.requestPermissions(Audio522385.this,
					                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneIndex = -1;
							break;
						}
					}
				}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneIndex = -1;
						}
					});
	        } else {

		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
	        }
	    } else {
	    	
	    	// requestCode picks the ringtone type. index is the playlist position taken from the
	    	// context menu item id.
	    	switch (requestCode) {
	    	case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
	    		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

	    	case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
	    		setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

	    	case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
	    		setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			
			default:
				break;
			}
	    	
			pendingRequestCode = -1;
			pendingRingtoneIndex = -1;
	    }
    }
    
    private void setRingtone(int index, int ringtoneType)
    {
    	// Checks run in order: storage, playlist, valid item, not a live stream, telephony for the
    	// ringtone type. Each failure shows its own toast and stops. For example, a live stream
    	// stops at the fourth check.
    	if (!isStorageMounted()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    	if (item == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (item.trackType.isLiveStream()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	// The ringtone work runs in SetRingtoneService, which receives the item, the playlist's
    	// asset folder and the ringtone type.
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.music.ParmishVermaSongs.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.music.ParmishVermaSongs.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
    	intent.putExtra("com.music.ParmishVermaSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    	startService(intent);
    }

	@Override
	public void onItemClicked(int position) {

		// Negative positions are ignored; positions past the end fall through to playTrack.
		if (position < 0)
			return;
		
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	private void playTrack(int position) {
		// The local cursor moves before the handoff, so the service receives a playlist that
		// already points at the tapped track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter item or a bound service, nothing
		// plays.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setShouldResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.ParmishVermaSongs.extra.TRACK_INDEX", position);
			// The play intent carries the index, and startService keeps the service running after
			// this screen unbinds.
			startService(intent);
			
			// Clearing the cached title view makes updatePlayerUi treat the title as unset and
			// refill it from the service's now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				// If the service is not bound yet, it is bound with the same intent;
				// onServiceConnected then refreshes the UI instead of this method.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is always placed on the toolbar with its icon; otherwise it is removed
		// from the inflated menu.
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a refresh action is needed. A spinner requested
		// before the menu existed is started as soon as the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry that matches the resolved modes. Any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int modeMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenuItem = subMenu.findItem(modeMenuItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF: repeatModeItemId = R.id.repeat_mode_off; break;
				case ONE_TRACK: repeatModeItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: repeatModeItemId = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem modeMenuItem = subMenu.findItem(repeatModeItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}				
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

        boolean handled = false;
        
		int itemId = item.getItemId();
		switch (itemId) {
		
		// Share text prefers the service's now-playing text plus the URL for URL items. Without a
		// service track it describes the playlist's current item, and if the text is still empty
		// it falls back to the screen title.
		case R.id.share:
			{
		    	String trackInfo = "";
		    	if (audioService != null && audioService.hasTrack()) {
		    		String text = audioService.getNowPlayingText();
		    		if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
		    			trackInfo = getString(R.string.listening_to, text);
		    		}
		    		AudioItem audioItem = audioService.getCurrentItem();
		    		if (audioItem != null && audioItem.isUrl()) {
		    			if (trackInfo.length() > 0) trackInfo += " ";
		    			trackInfo += audioItem.uri;
		    		}
		    	}
		    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		AudioItem audioItem = playlist.getCurrentItem();
		    		trackInfo = describeTrack(audioItem);
		    	}
		    	if (trackInfo.length() == 0)
		    		trackInfo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				
				handled = true;
			}
			break;

		// The shuffle entries leave handled false, so the base class also receives the selection
		// after the mode changes.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		// The repeat entries act only when a playlist exists; otherwise the selection goes to the
		// base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
			}
			
			handled = true;
			break;

		// Saves the scroll position first, so the rebuilt list can return to the same place
		// through restoreListPosition.
		case R.id.refresh:
			{
				// save current position
				saveListPosition();
				
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	private void loadPlaylist(long maxAgeMilliseconds) {
		
		// Asks the manager to LOAD the JSON file, reusing it if it is no older than the given age.
		// The reply comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.action.LOAD", null, this, Audio522385_PlaylistManager.class);
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.FILENAME", "Audio522385_playlist.json");
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
		// Loader callbacks may call this off the UI thread, so only the task fields are cleared
		// here and the dialog work is posted to the handler.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOAD_METADATA);

					// A reference comparison with TrackMetadata.empty(), so any other metadata
					// object takes the stream-details branch.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");

						String metadataTitle = metadata.getStreamTitle();
						// A non-empty stream title is added below the item title after a blank
						// line, for example "Radio", blank line, "Now Song".
						trackInfoTitle = (metadataTitle.length() > 0) ? audioItem.title + newLine + newLine + metadataTitle : audioItem.title;
						
						// Any non-zero status counts as online. The listener, peak, maximum and
						// bitrate lines are joined with the system line separator.
						int metadataStatusStringId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						
						trackInfoShoutcast = getString(metadataStatusStringId)
								+ newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always empty from this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
				    trackInfoDescription = audioItem.description;
				    
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// The scroll offset is reset to 0 before showing, so a fresh dialog opens at
					// the top.
					showDialog(DIALOG_TRACK_INFO);
				}
			});
	}
	
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // The context-menu item id is the playlist position and the group id is the action; -1
	    // goes to the base class.
	    int itemIndex = item.getItemId();
	    if (itemIndex == -1)
	    	return super.onContextItemSelected(item);

	    int groupId = item.getGroupId();
	    // Group 6 opens the metadata progress dialog. onPrepareDialog then starts the right loader
	    // for pendingTrackItem.
	    if (groupId == 6)
	    {
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					showDialog(DIALOG_LOAD_METADATA);
				}
			}
			return true;
	    }

	    boolean logEvent = false;
	    Intent intent = null;
		switch (groupId)
		{
		// Groups 1 to 3 first need permission to write settings, then storage permission. Each
		// step stores its request so the flow can continue after the system screen or dialog
		// returns.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					saveRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
			}
			break;

		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					saveRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
			}
			break;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					saveRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
			}
			break;

		case 4:
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						String audioText = describeTrack(audioItem);
						if (audioText.length() == 0)
							audioText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, audioText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Download and play: the play intent is wrapped in a PendingIntent that the cache service
		// fires when the download completes, along with a PendingIntent that reloads the playlist
		// file. Fresh UniqueIds request codes keep the two PendingIntents from replacing each
		// other.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					int playRequestId = UniqueIds.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.music.ParmishVermaSongs.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.music.ParmishVermaSongs.extra.TRACK_INDEX", itemIndex);
			        playIntent.putExtra("com.music.ParmishVermaSongs.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
				        playIntent.putExtra("com.music.ParmishVermaSongs.extra.PLAYLIST_ID", currentPlaylist.id);
					}
		            playIntent.putExtra("com.music.ParmishVermaSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio522385_PlaylistManager.getActionPrefix());
			        if (title != null && !title.isEmpty())
			        	playIntent.putExtra("com.music.ParmishVermaSongs.extra.TITLE", title);

					Intent loadIntent = Audio522385_PlaylistManager.createLoadIntent(this, "Audio522385_playlist.json");
					playIntent.putExtra("com.music.ParmishVermaSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
		            
					PendingIntent completedIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
					if (completedIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
						if (audioCacheService != null)
						{
					        audioCacheService.download(audioItem.uri, false, true, completedIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.music.ParmishVermaSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY_INTENT", completedIntent);
							startService(downloadIntent);
						}
						logEvent = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12: // queue download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Queuing a download without a bound cache service sends a DOWNLOAD intent
					// with autoplay off; a bound service is called directly.
					if (audioCacheService == null)
					{
						intent = new Intent("com.music.ParmishVermaSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					AudioCacheService cacheService = audioCacheService;
					String fromUri = audioItem.uri;
					if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
						CacheItem.ItemState state = cacheService.cacheMap.getItemState(fromUri);
						// A cancel is sent only while the item is QUEUED or DOWNLOADING.
						// FileDownloader receives the URI, the current time and the active cache
						// file name.
						if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.music.ParmishVermaSongs.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", fromUri);
							cancelIntent.putExtra("com.music.ParmishVermaSongs.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.music.ParmishVermaSongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
							cacheService.startService(cancelIntent);
						}
					}
				}
			}
			break;

		// Groups 14 and 15 both play the track at this position.
		case 14:
		case 15: // play
			playTrack(itemIndex);
			logEvent = true;
			break;

		case 16: // pause
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this playlist and this row is its
				// current index; other rows do nothing.
				boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (serviceIsPlayingCurrentPlaylist) {
					audioService.startPosition = 0;
					audioService.setShouldResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (serviceIsPlayingCurrentPlaylist) {
					audioService.startPosition = 0;
					audioService.setShouldResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18: // restart
			if (audioService != null && playlist != null) {
				boolean refreshRequired = false;

				boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				// Restart seeks the current track to 0. Either way, a bound cache service clears
				// the saved position so the row no longer shows progress.
				if (serviceIsPlayingCurrentPlaylist) {
					audioService.startPosition = 0;
					audioService.setShouldResume(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getCacheKey(itemIndex), 0);
					}
					refreshRequired = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getCacheKey(itemIndex), 0);
					refreshRequired = true;
				}
				
				if (refreshRequired) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19: // remove download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioCacheService == null)
					{
						intent = new Intent("com.music.ParmishVermaSongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						// Removing a download calls the bound cache service directly, or sends a
						// DELETE intent when it is not bound.
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}

	private void refreshAdapter() {

		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter, passing this activity three times along with the
			// playlist; later calls only swap the playlist, which keeps the scroll state.
			recyclerView.setAdapter(new TrackListAdapter(Audio522385.this, this, this, playlist));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSavedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay or a pending refresh starts playback only when the service is stopped,
				// or paused on a different playlist, so audio already playing is not cut off.
				if (audioService.isStopped() || (audioService.isPaused() && !playingSavedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even if playback was not started, so a later refresh
				// does not replay it.
				autoPlayTrack = -1;
			}
			else if (pendingRefresh) {
				boolean playingSavedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSavedPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// don't do the following unless auto-playing or refreshing 
				return;
			}
			
			pendingRefresh = false;
		}
	}
	
	private static final String PREFERENCES_NAME = "com.music.ParmishVermaSongs.AudioActivity";
	
	private SharedPreferences getPlayerPreferences() {
		// A separate shared file holds the shuffle and repeat preferences; the list scroll
		// position uses getPreferences instead.
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode storedShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
        	// An unknown stored name makes valueOf throw, so the stored string must match a
        	// current enum constant.
        	shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(AUDIO_PLAYER_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }


	private Playlist.RepeatMode storedRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(AUDIO_PLAYER_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        
        return repeatMode;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the saved first visible row, or row 0 when nothing was saved.
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		// save current position
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when no row is fully visible (-1). The
			// player state and current track index are stored when a playlist exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, pos);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override 
	public void onPause() {
		super.onPause();

		saveListPosition();
				
		retainingInstance = false;
	}

	/* package */ void updatePlayerUi() {
		
		// Looked up fresh every time, because onStop clears seekBar. A layout without a seek bar
		// skips the whole update.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// When this screen's playlist is not the one in the service, the bar is reset and disabled
		// with the no-track title, and all rows are redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
	        seekBar.setEnabled(false);
			seekBar.setProgress(0);
	        updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		
        seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
	        seekBar.setMax(audioService.getDuration());
	        // The title is only overwritten while it is unset or shows no-track, so an error
	        // message or blanked title already shown is kept.
	        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	        	setTrackTitle(audioService.getNowPlayingText());
	        }
			int audioPosition = audioService.getCurrentPosition();
			// -1 from the service means the position is unknown and is shown as 0:00; the duration
			// uses the same rule.
			if (audioPosition != -1) {
				seekBar.setProgress(audioPosition);
				setCurrentTime(TimeFormatter.format(audioPosition));			
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalDuration = audioService.getDuration();
			if (totalDuration != -1) {
				setTotalTime(TimeFormatter.format(totalDuration));
			}
			else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				// Starts the one-second progress updater, which keeps reposting itself while the
				// service is playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		// The listener is set again on every update. A user drag seeks only when this playlist is
		// in the service, but the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
		        @Override		        
		        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
		        }
		
		        @Override		        
		        public void onStartTrackingTouch(SeekBar bar) {
		        }
		
		        @Override		        
		        public void onStopTrackingTouch(SeekBar bar) {
		        }
		    }
		);

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void savePlaylist() {
		
		// save the playlist
		Intent intent = new Intent("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.action.SAVE", null, this, Audio522385_PlaylistManager.class);
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.FILENAME", "Audio522385_playlist.json");
		Audio522385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/* package */ Runnable progressUpdater = new Runnable() {	    
	   @Override
	   public void run() {
		   
			if (audioService == null)
				return;
	
			if (seekBar != null) {
				int audioPosition = audioService.getCurrentPosition();
				if (audioPosition != -1) {
					seekBar.setProgress(audioPosition);
					setCurrentTime(TimeFormatter.format(audioPosition));
				}
				else {
					// setProgress clamps -1 to the bar's minimum, so an unknown position shows as
					// the start.
					seekBar.setProgress(audioPosition);
					setCurrentTime("0:00");
				}
		
				// Reposts every 1000 ms while the service is playing; the loop ends on the first
				// run after playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
	   }
	};

    private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
    }

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
    }

    private void setTrackTitle(String trackTitle) {
    	// statusText is updated even when the title view cannot be found, so saved state and later
    	// comparisons still see the latest text.
    	statusText = trackTitle;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
    	if (titleView != null) { 
    		titleView.setText(trackTitle);
    	}
    }

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both objects exist and the playlists match by isSamePlaylist; most UI
		// updates depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The player type is re-read from preferences on every start.
		audioPlayerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			
			// The START bind uses BIND_AUTO_CREATE, so the service is created if it is not
			// running. bindPending stays set until onStop.
			Intent intent = new Intent("com.music.ParmishVermaSongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.ParmishVermaSongs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.music.ParmishVermaSongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only if onStop has cleared it, so repeated
		// onStart calls never register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.ParmishVermaSongs.broadcast.STATE_CHANGED");
			filter.addAction("com.music.ParmishVermaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.music.ParmishVermaSongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.music.ParmishVermaSongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.ParmishVermaSongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.ParmishVermaSongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.music.ParmishVermaSongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Marks a configuration-change handoff. onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

	    super.onSaveInstanceState(outState);
		
	    if (pendingTrackItem != null) {
		    outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
	    }
	    
	    outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the open dialog's view only while it is showing.
		// Otherwise the last saved or reset value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				 trackInfoScrollY = scrollView.getScrollY();
				 outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_CAN_EXPAND, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	// The permission result carries only the request code, so the playlist index comes
	    	// from pendingRingtoneIndex, stored before the request.
	    	case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
	    		// If request is cancelled, the result arrays are empty.
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
			    }
			    break;
	    	}
	    	
	    	case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
	    		// If request is cancelled, the result arrays are empty.
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
			    }
			    break;
	    	}
	    	
	    	case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
	    		// If request is cancelled, the result arrays are empty.
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
			    }
			    break;
	    	}

	        default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
	    }

    	// Pending fields are cleared after every result, granted or not, including codes that go
    	// to the base class.
    	pendingRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode)
		{
		case REQUEST_WRITE_SYSTEM_SETTINGS:
		{
			// Returning from the settings screen re-checks the permission. If granted, the
			// storage-permission step runs with the stored request; otherwise the request is
			// dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
					saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		}
		break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override 
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		// A running metadata loader is cancelled and the reference to the service is dropped
		// before the base class tears down.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is still saving or expanding, so
		// a newer list is not overwritten by an older one.
		if (playlistExpandable) {
			if (!Audio522385_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding clears bindPending as well, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are cleared so the next updatePlayerUi and setTrackTitle look them up
		// again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			
		case DIALOG_LOAD_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this); 
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the loader and clears the pending track; with
			// no task running, cancelling does nothing here.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
			    		pendingTrackItem = null;
						removeDialog(DIALOG_LOAD_METADATA);
					}
				}
			});
			return progressDialog;
			
		case DIALOG_TRACK_INFO:
			// The info view is kept in a field, because onPrepareDialog fills it each time the
			// dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dlg, int btnId) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {								
								@Override
								public void onCancel(DialogInterface dlg) {
									showingTrackInfo = false;
								}
					})
					.create();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, separator line and text are shown only when that field has
			// text. For example, an empty artist hides all three artist views.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
					if (artistView != null)  {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
					if (albumView != null)  {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
					if (yearView != null)  {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
					if (shoutcastView != null)  {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
					if (descriptionView != null)  {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the description
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable() { 
									@Override
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY);
									} 
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
			break;
			
		case DIALOG_LOAD_METADATA:
			{
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// A live stream whose URL already failed gets the basic info at once. Any
					// other stream is fetched from its URL by MetadataLoader.
					if (item.trackType.isLiveStream()) {
						
						if (!isNewUrl(item.uri)) {
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
						else {
							// live stream: retrieve the metadata from the URL
							pendingTrackItem = item;
					    	UrlMetadataCallback callback = new UrlMetadataCallback(this, item);
					    	MetadataLoader loader = new MetadataLoader(callback);
					    	metadataTask = loader;
					    	loader.execute(new String[] { item.uri });
						}
					}
					else {
						// podcast file: read the metadata from the file
						pendingTrackItem = item;
				    	MetadataCallback callback = new MetadataCallback(this, item);
					    if (item.isAsset()) {
					    	AssetMetadataLoader loader = new AssetMetadataLoader(callback);
					    	metadataTask = loader;
					    	try {
						    	String fileName = item.uri;
								String assetFolder = playlist.assetFolder; // assetPath from playlist json
								// Asset paths join the playlist's asset folder and the item URI.
								// For example, folder "music" and "a.mp3" give "music/a.mp3"; a
								// null or empty folder gives "a.mp3" alone.
								String path = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + fileName : fileName;
								loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) handler.post(new MetadataFailedRunnable(this, item));
							}
					    }
					    else {
					    	RemoteMetadataLoader loader = new RemoteMetadataLoader(callback);
					    	metadataTask = loader;
							loader.execute(new String[] { item.uri });
					    }
					}
				}
				else {		
					// With no pending item, the progress dialog is removed and a toast reports
					// that the item could not be read.
					if (handler != null) handler.post(new NoTrackRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * After a failed fetch, the address is stored in lastBadUrl so the next request skips the
	 * network and shows the basic info.
	 */
	static class UrlMetadataCallback implements MetadataLoaderTask.Callback {
		
		protected Audio522385 audio;
		protected AudioItem item;
		protected UrlMetadataCallback(Audio522385 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onLoadMetadataComplete(TrackMetadata metadata) {
			// A successful fetch shows the dialog with the returned stream details.
			audio.showTrackInfoDialog(item, metadata);
		}
		
		@Override
		public void onLoadMetadataFailed(TrackMetadata metadata) {
			// Remember the address so the next request shows the basic info without retrying.
			audio.lastBadUrl = item.uri;
			audio.showTrackInfoDialog(item, TrackMetadata.empty());
		}
	}

	/**
	 * Callback for file-based tracks. On failure no URL is remembered; the task state is cleared
	 * and the basic info is posted to the handler.
	 */
	static class MetadataCallback implements MetadataLoaderTask.Callback {
		
		protected Audio522385 audio;
		protected AudioItem item;
		protected MetadataCallback(Audio522385 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onLoadMetadataComplete(TrackMetadata metadata) {
			audio.showTrackInfoDialog(item, metadata);
		}
		
		@Override
		public void onLoadMetadataFailed(TrackMetadata metadata) {
			audio.metadataTask = null;
			audio.pendingTrackItem = null;
			
			if (audio.handler != null) audio.handler.post(new MetadataFailedRunnable(audio, item));
		}
	}

	/**
	 * Posted to the handler so the basic-info dialog opens on the UI thread after a failed
	 * metadata read.
	 */
	static class MetadataFailedRunnable implements Runnable {
		
		private Audio522385 audio;
		private AudioItem item;
		protected MetadataFailedRunnable(Audio522385 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void run() {
			audio.showTrackInfoDialog(item, TrackMetadata.empty());
		}
	}
	
	/**
	 * Closes the metadata progress dialog and shows a toast, run on the UI thread through the
	 * handler.
	 */
	static class NoTrackRunnable implements Runnable {
		
		private Audio522385 audio;
		protected NoTrackRunnable(Audio522385 audio) {
			this.audio = audio;
		}

		@Override
		public void run() {
			audio.removeDialog(DIALOG_LOAD_METADATA);
			Toast.makeText(audio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		
		if (view == null)
			return;

		int id = view.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				// Play gives the service the whole playlist and asks for its current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.music.ParmishVermaSongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.music.ParmishVermaSongs.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
        else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
			}
        }
        else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
			}
        }
      	else if (id == R.id.prev) {
			// With this playlist in the service, previous and next go to the service. Otherwise
			// only the local cursor moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
        else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}			
		}
        else if (id == R.id.indicator_shuffle) {
        	Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        	String msg = null;
        	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
        	// new state.
        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			}
 			else {
 				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
 				msg = getString(R.string.audio_shuffle_is_off);
 			}
        	setShuffleMode(shuffleMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
        	Playlist.RepeatMode repeatMode = resolveRepeatMode();
        	String msg = null;
        	// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other
        	// value does nothing.
        	switch (repeatMode) {
        	case OFF:
        		repeatMode = Playlist.RepeatMode.ONE_TRACK;
        		msg = getString(R.string.repeating_current_song);
        		break;
        	case ONE_TRACK:
        		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        		msg = getString(R.string.repeating_all_songs);
 				break;
        	case ALL_TRACKS:
        		repeatMode = Playlist.RepeatMode.OFF;
        		msg = getString(R.string.repeat_is_off);
 				break;
        	default:
        		return;
        	}
        	setRepeatMode(repeatMode, msg);
        }
	}
	
	private void applyToolbarTheme(int themeColor)
	{
		// With -1, the text color of the toolbar theme becomes activeColor when that theme
		// resolves; otherwise the previous value is kept. A real swatch color is used directly.
		if (themeColor == -1) {
			int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarThemeId));
				activeColor = themeColor;
			}
		}
		else {
			activeColor = themeColor;
		}
		
		// inactiveColor starts as activeColor and becomes the theme's secondary text color when
		// the theme resolves. The indicators start inactive, and the update methods later tint the
		// active ones.
		inactiveColor = activeColor;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, themeId), activeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleOn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleOn != null)
			shuffleOn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		ImageView loop = (ImageView)findViewById(R.id.indicator_repeat);
		if (loop != null)
			loop.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}
	
    private void showRefreshAction() {

    	// Without a menu item yet, the request is kept in progressWhenReady and
    	// onCreateOptionsMenu expands the spinner once the menu exists.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
    	}
    	else {
    		progressWhenReady = true;
    	}
    }

    private void hideRefreshAction() {

    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	// Clearing the flag even without a menu item stops a later onCreateOptionsMenu from
    	// restarting a finished spinner.
    	progressWhenReady = false;
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColorSwatch, int lightTextSwatch) {

		// -1 means no background swatch, so the controls background is left alone; the text swatch
		// is still applied.
		if (backgroundColorSwatch != -1) {
			toolbarColor = backgroundColorSwatch;
	
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(lightTextSwatch);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad view is attached again when the delayed ad load arrives.
		AdManager.attach(this, contentAdLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to the screen, a list the manager last expanded is expanded again. A saved one
		// is reloaded, reusing the file if it is under a day old.
		if (playlistExpandable) {
			
			AdManager.reload();
			
			PlaylistStatus status = Audio522385_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_REFRESH_FREQUENCY_MILLISECS);
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.music.ParmishVermaSongs.Audio522385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522385_PlaylistManager.class);
		
		// Publishes an empty list with the screen's id, source, modes and owner. The manager fills
		// it from the four resource arrays named in the intent and saves it to the JSON file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.id = "Audio522385/playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();

		expander.ownerClassName = this.getClass().getName();
		
		Audio522385_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522385_track_files);
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522385_track_titles);
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522385_track_descriptions);
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522385_track_types);
		
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.FILENAME", "Audio522385_playlist.json");
		intent.putExtra("com.music.ParmishVermaSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast collapses it.
		showRefreshAction();
	}
	
	private String parseTrack(AudioItem trackItem) {
		String trackText = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackText = trackTitle;

				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0 ;
				boolean haveYear = year != null && year.length() > 0;
				
				// Album, artist and year that are present are joined in that order inside
				// brackets. For example, title "Intro", album "Live" and artist "Band" give "Intro
				// (Live, Band)", and URL items then add their URI.
				if (haveAlbum || haveArtist || haveYear) {
					trackText += " (";
					if (haveAlbum) {
						trackText += album;
						if (haveArtist) {
							trackText += ", " + artist;
						}
						if (haveYear) {
							trackText += ", " + year;
						}
					}
					else {
						if (haveArtist) {
							trackText += artist;
							if (haveYear) {
								trackText += ", " + year;
							}
						}
						else {
							if (haveYear) {
								trackText += year;
							}
						}
					}
					trackText += ")";
				}
				
				if (trackItem.isUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += trackItem.uri;
				}
			}
			else
			{
				// An item without a title is described by its URI alone; with neither, the result
				// is empty.
				String streamUrl = trackItem.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackText = trackItem.uri;
				}
			}
		}
		return trackText;
	}

	private String describeTrack(AudioItem trackItem) {
		// Wraps the parsed text in the listening-to string; an empty parse still yields that
		// string's surrounding words.
		return getString(R.string.listening_to, parseTrack(trackItem));
	}
	
	@Override
	public void onPopulateContextMenu(ContextMenu menu, int position) {
		
		// Positions that are not valid in the playlist get no menu entries at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group number picks the action in onContextItemSelected, and the item id carries
			// the position.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null) {
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			CacheItem.ItemState state = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri).state : CacheItem.ItemState.NONE;
			boolean downloading = state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING;
			boolean cached = audioCacheService != null && audioCacheService.isItemCached(item.uri);
			// Download entries appear only for downloadable, non-live items that are not
			// downloading and do not already have a cached file on storage.
			if (item.isDownloadable() && !item.trackType.isLiveStream() && !downloading && !(cached && cachedFileExists(audioCacheService.getItemFileName(item.uri)))) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (downloading)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(15, position, 0, R.string.audio_context_menu_play);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart appears for the current track, or for any track while the cache service is
			// bound, as its saved position can be reset.
			if (audioService != null && (current || audioCacheService != null))
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			if (cached)
				menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
		}
	}
}
