/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the shared playlist in a static field. Each step records a PlaylistStatus both in memory
 * and in private SharedPreferences, which the static query methods read from any component.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A cancel
 * intent is caught in onStartCommand on the main thread and marks the running loader or expander,
 * which onHandleIntent checks once the work returns.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475104_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the STATUS key, so the status outlives this service and can be
	 * read through the static getters.
	 */
	private static final String				PREFS_NAME						= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager";
	private static final String				STATUS							= "STATUS";

	private static final String				ACTION_LOAD						= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.LOAD";
	private static final String				ACTION_EXPAND					= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.EXPAND";
	private static final String				ACTION_SAVE						= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.SAVE";
	private static final String				ACTION_CANCEL					= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.CANCEL";

	private static final String				EXTRA_FILENAME					= "com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME";
	private static final String				EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String				EXTRA_PLAYLIST_ID				= "com.mivorio.dev455392.app612198.PlaylistManager.extra.PLAYLIST_ID";
	private static final String				EXTRA_STATUS					= "com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS";
	private static final String				EXTRA_FILES_RES_ID				= "com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID";
	private static final String				EXTRA_TITLES_RES_ID				= "com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID";
	private static final String				EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String				EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String				EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String				BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String				BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String				BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String				BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String				BROADCAST_ERROR					= "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager			broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist is shared with getLoadedPlaylist callers and
	 * survives this service instance being destroyed while the process lives.
	 */
	private static Playlist					loadedPlaylist;

	/**
	 * These fields are volatile because the worker thread running onHandleIntent writes them while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus			status							= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean				cancelled;

	public Audio475104_PlaylistManager() {
		super("Audio475104_PlaylistManager");
	}

	/**
	 * Values are written only by saveStatus as enum names, so valueOf parses them back; a missing
	 * key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Shared start of the action and broadcast names and of the preferences name; the extra names
	 * use a different prefix.
	 */
	static public String getPrefix() {
		return "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.";
	}

	@Override
	public void onDestroy() {

		// A loader while status is SAVING is left alone so a write in progress is not abandoned;
		// any other pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier load or expand is still running on the worker; the cancel intent
		// is still queued afterwards and ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86400000 ms); createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation, from the flag, the loader or an earlier expander, discards
					// the result, even a successfully loaded one.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// Intent: OK - intent hasn't been cancelled and loaded the thing
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Intent: unable to load the thing
							Intent broadcastIntent = new Intent();
							// Reached with no cancellation: the status sent is whatever
							// loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING if the loader failed on open.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each ID must name a string-array resource; the four arrays are passed to the
					// expander together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] fileFilenames = resources.getStringArray(filesResId);
									String[] fileTitles = resources.getStringArray(titlesResId);
									String[] fileDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Current track, repeat and shuffle modes, track position and
									// owner are copied into the expander before expand builds the
									// new playlist.
									expander.currentTrack = currentPlaylist.currentTrack;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.trackPosition = currentPlaylist.trackPosition;
									expander.ownerClassName = currentPlaylist.ownerClassName;
									newPlaylist = expander.expand(fileFilenames, fileTitles, fileDescriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// Cancellation takes precedence over a result; on success AudioService is told
					// before loadedPlaylist is replaced and the broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Intent: OK - intent hasn't been cancelled and the playlist is good
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; a null one ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist, a null or empty filename, and an IOException all fall through to
		// ERROR_SAVING plus an error broadcast; only success returns early with SAVED.
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy and the cancel path reach it.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio475104_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long t = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open returns null without changing status, so it remains
				// LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return newPlaylist;
				}

				// Age is measured from before the open; a negative age, meaning a timestamp in the
				// future, also counts as stale. With the one-day default, a file saved 90000000 ms
				// earlier exceeds 86400000 and gives STALE.
				long age = t - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}

				newPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Memory and preferences are updated together so broadcasts and the static getters agree.
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; filename and playlist id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
