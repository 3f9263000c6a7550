package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app612198.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app612198.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager
 * 
 * Load, expand and save a Playlist in the background.
 * 
 * Performed with the submission of an Intent whose action defines what 
 * the PlaylistManager should do and whose "extra" data carries any 
 * supporting data.
 */
public class Audio475138_PlaylistManager extends IntentService 
{
	/*********************************** Constants ***********************************/
	private static final String PREFIX
		= "com.mivorio.dev455392.app612198.Audio475138.PlaylistManager";
	// Prefix used for the extra data keys
	private static final String EXTRA_PREFIX
		= "com.mivorio.dev455392.app612198.PlaylistManager";

	// Subscribable broadcast actions and categories
	private static final String BROADCAST_ACTION_ERROR
		= PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
		= PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED
		= PREFIX + ".broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
		= PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED
		= PREFIX + ".broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_CATEGORY_DEFAULT 
		= Intent.CATEGORY_DEFAULT;
	
	// Extra data for Intents
	private static final String EXTRA_DATA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_DATA_FILENAME 
		= EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_DATA_FILES_RES_ID
		= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_DATA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DATA_PLAYLIST_ID 
		= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_DATA_STATUS 
		= EXTRA_PREFIX + ".extra.STATUS";	
	private static final String EXTRA_DATA_SAVE_AFTER_EXPANDING 
		= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";		
	private static final String EXTRA_DATA_TITLES_RES_ID 
		= EXTRA_PREFIX + ".extra.TITLES_RES_ID";		
	private static final String EXTRA_DATA_TRACK_TYPES_RES_ID 
		= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";		
	static final String PREFS_NAME
		= PREFIX;
	private static final String PREFS_ENTRY_STATUS = "STATUS";		
	
	private enum Action
	{
		/**
		 * Action strings are matched exactly in onHandleIntent and onStartCommand; changing one
		 * breaks Intents built with the old value.
		 */
		LOAD("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.LOAD")
		,EXPAND("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.EXPAND")
		,CANCEL("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.CANCEL")
		,SAVE("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.SAVE");
		
		private final String action;
		
		private Action(String action) 
		{
			this.action = action;
		}

		private String getAction()
		{
			return action;
		}
	};

	/*********************************** Members **************************************/
	// Broadcaster for intent-based notifications
	private LocalBroadcastManager broadcastManager;
	// Used to load and save the Playlist file
	private volatile PlaylistLoader loader;
	// Used to create the Playlist from the relevant Tracks
	private volatile PlaylistExpander expander;
	// The new Playlist created by this Service
	private static Playlist currentPlaylist = null;
	// A boolean so that expansion or loads in progress  can be cancelled 
	private volatile boolean cancelled;
	// The status of the Service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/*********************************** Methods **************************************/
	/*
	 * Convenience method to instantiate an Intent to load a Playlist
	 *   @param context - the Context that wants to use this PlaylistManager
	 *   @param fileName - the fileName
	 *   @return - Intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Action.LOAD.getAction(), null,
				context, Audio475138_PlaylistManager.class);
		intent.putExtra(EXTRA_DATA_FILENAME, fileName);
		// An age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent would
		// apply its one-day default.
		intent.putExtra(EXTRA_DATA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/*
	 * Load the Playlist and ensure that it is not older than the given 
	 * maximum age (no limit if the maximum age is 0 or less)
	 *   @param fileName - the fileName
	 *   @param maxAgeMillis - the maximum Age allowed of the Playlist in milliseconds 
	 *   @return - the Playlist as requested provided the validation conditions match, else null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before opening so the age is measured from the time the load started.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				// If the loader was cancelled or failed, the status is left as it was and null is
				// returned.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAge = now - loader.timestamp;
					// With a limit, a creation time in the future gives a negative age and counts
					// as stale. For example, with a limit of 86400000 ms (one day), a playlist
					// created 90000000 ms ago is STALE and null is returned.
					if(maxAgeMillis <= 0 
					  || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/*
	 * Return the PlaylistStatus, or PlaylistStatus.UNKNOWN if not set
	 *   @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_ENTRY_STATUS))
		{
			String resultString = prefs.getString(PREFS_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not an enum constant name; putStatus always
			// writes status.name(), so renaming a PlaylistStatus constant breaks reading earlier
			// stored values.
			result = PlaylistStatus.valueOf(resultString);
		};
			
		return result;
	}
	/*
	 * Return the Prefix to use for Action and Categories of Intents
	 *   @return String
	 */
	public static String getPrefix()
	{
		// The trailing dot lets callers append an action or category name directly.
		return PREFIX + ".";
	}
	/*
	 * Set the current Playlist when not looked after by this Service
	 *   @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/*
	 * Save the Playlist to a file
	 *   @param playlist - the Playlist
	 *   @param fileName - the fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		// Set before saving starts so onDestroy does not cancel the loader while the file is
		// written.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if(loader != null)
		{
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}		
	/*
	 * Set the PlaylistStatus and store it in the Preferences
	 *   @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Kept both in memory and in the Preferences so the static isExpanding-style checks work
		// from other components without an instance of this Service.
		this.status = status;
		putStatus(PREFS_ENTRY_STATUS, status);
	}
	/*
	 * Send a Broadcast 
	 * after saving the Playlist
	 *   @param fileName
	 */
	private void sendSavedBroadcast(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_DATA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	/*
	 * Put the PlaylistStatus
	 *   @param String - key
	 *   @param status
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before the
				// broadcast that follows it goes out.
				editor.commit();
			}
		};
	}
	/*
	 * Create and publish an error Broadcast 
	 * carrying the current status
	 *   @param fileName
	 *   @param playlistId
	 */
	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before this to report the
		// right cause.
		intent.putExtra(EXTRA_DATA_STATUS, status.name());
		if(fileName != null)
		{
			intent.putExtra(EXTRA_DATA_FILENAME, fileName);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}		
	/*
	 * Accessor for the current Playlist
	 *   @return Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/*
	 * Return whether the Playlist is currently being Expanded
	 *   @param contextWrapper - for assessing Preferences
	 *   @return boolean
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	/*
	 * Return whether the Playlist is currently being Loaded or Expanded
	 *   @param contextWrapper - for assessing Preferences
	 *   @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);	
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	/*
	 * Return whether the Playlist is currently being Saved or Expanded
	 *   @param contextWrapper - for assessing Preferences
	 *   @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);	
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	/*
	 * Constructor
	 */
	public Audio475138_PlaylistManager() 
	{
		// The name passed to IntentService names its worker thread.
		super(Audio475138_PlaylistManager.class.getSimpleName());
	}
	/*
	 * Called by the system to create the Service
	 * (non-Javadoc)
	 *   @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file is not cut short; only loads and
		// expansions are cancelled when the Service is destroyed.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	/*
	 * Called for each submitted Intent to load, expand or save a Playlist
	 * (non-Javadoc)
	 *   @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null) 
		{
			String action = intent.getAction();
			if(Action.LOAD.getAction().equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName
					= intent.getStringExtra(EXTRA_DATA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs
					= intent.getLongExtra(EXTRA_DATA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					if(!cancelled) 
					{
						if((loader == null || !loader.isCancelled())
						 && (expander == null || !expander.isCancelled()))
						{
							if(playlist != null)
							{
								// Notify the listeners that we've successfully loaded the Playlist
								if(playlist != null)
								{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
									broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
									// Keep the loaded Playlist as the current one
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_DATA_FILENAME, fileName);
									broadcastIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlist.id);	
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_DATA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_DATA_FILENAME, fileName);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendErrorBroadcast(fileName, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			}
			else
			if(Action.EXPAND.getAction().equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Create the new playlist
				Playlist myPlaylist = currentPlaylist;
				if(myPlaylist != null)
				{
					String myPlaylistId = myPlaylist.id;
					Playlist playlist = null;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws for it.
					int filesResId
						= intent.getIntExtra(EXTRA_DATA_FILES_RES_ID, 0);
					int titlesResId
						= intent.getIntExtra(EXTRA_DATA_TITLES_RES_ID, 0);
					int descriptionsResId
						= intent.getIntExtra(EXTRA_DATA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId
						= intent.getIntExtra(EXTRA_DATA_TRACK_TYPES_RES_ID, 0);
					String fileName
						= intent.getStringExtra(EXTRA_DATA_FILENAME);
					// Only an empty name disables saving here. A null name with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean savePlaylist
						= !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_DATA_SAVE_AFTER_EXPANDING, false);
					if(!cancelled) 
					{
						if(myPlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								expander = new PlaylistExpander(
										myPlaylist.id, 
										myPlaylist.title);
								if(expander != null)
								{
									// Read the Track data from the resources
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions
										= resources.getStringArray(descriptionsResId);
									String[] trackTypes
										= resources.getStringArray(trackTypesResId);
									// Copy other Playlist criteria
									expander.artist = myPlaylist.artist; 
									expander.album = myPlaylist.album; 
									expander.imageUrl = myPlaylist.imageUrl;
									expander.genre = myPlaylist.genre;
									expander.ownerClassName = myPlaylist.ownerClassName;
									// Expand the Playlist
									playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, myPlaylist.id);
						return;
					}
					if(expander != null)
					{
						// A cancelled expansion returns before EXPANDED is set, so it never
						// replaces currentPlaylist or triggers a save.
						if(expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, myPlaylistId);
							return;
						}
					}
					// Notify the listeners that we've successfully created a Playlist
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
							// Keep the expanded Playlist as the current one
							currentPlaylist = playlist;
							// Create and send the broadcast
							broadcastIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlist.id);	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(savePlaylist)
						{
							// Runs after the expanded broadcast, so listeners hear of the new
							// Playlist before the save finishes.
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, myPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else
			if(Action.SAVE.getAction().equals(action)) 
			{
				// The status is set here as well as in savePlaylist so it reads SAVING as soon as
				// the Intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String fileName
					= intent.getStringExtra(EXTRA_DATA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else
			if(Action.CANCEL.getAction().equals(action)) 
			{
				// Ignore in this call - this is for onStartCommand() 
			}
		}
	}
	/*
	 * Called for each start request, before the Intent is queued
	 */ 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel any Playlist Loading or Expansion in progress
		if(	   intent != null 
			&& Action.CANCEL.getAction().equals(intent.getAction()))
		{
			// Runs on the main thread as each start request arrives, before the Intent is queued,
			// so a CANCEL can reach work already running in onHandleIntent on the worker thread.
			// The volatile fields make the change visible there.
			cancelled = true;
			if(loader != null)
			{
				loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL Intent is still queued after this, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
