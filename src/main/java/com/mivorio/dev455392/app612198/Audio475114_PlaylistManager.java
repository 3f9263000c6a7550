/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist from a file,
 * EXPAND builds a new playlist from four string-array resources plus the current one, and SAVE
 * writes the current playlist to a file. Each stage records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static isLoading, isExpanding and isSaving helpers can
 * query it from any ContextWrapper. Results go out as local broadcasts carrying filename, playlist
 * id and status, while the playlist itself sits in the static currentPlaylist. CANCEL is caught in
 * onStartCommand, before queuing, and flags the running loader or expander.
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

public class Audio475114_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy and in broadcasts; volatile so the main
	 * thread sees the latest value. readStatus returns the persisted copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are run by onHandleIntent on the worker thread but cancelled from the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty. EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist last stored here.
	 */
	private static Playlist currentPlaylist;

	public Audio475114_PlaylistManager() {
		super("Audio475114_PlaylistManager");
	}

	/**
	 * The maximum age of 0 makes loadPlaylist skip the expiry test, so the file is read however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.LOAD", null, context,
				Audio475114_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file, compares its timestamp with now, and reads it only when fresh. It returns
	 * null when the file is stale, cancelled, failed, missing or unreadable, and leaves the reason
	 * in status. Example: with aExpirationMills 86400000 and a timestamp 172800000 ms old,
	 * diffMills exceeds the limit and status becomes STALE. A timestamp in the future gives a
	 * negative diffMills, which also counts as stale.
	 */
	private Playlist loadPlaylist(String aFilename, long aExpirationMills) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				long diffMills = 0;
				long now = System.currentTimeMillis();
				loader.open(this, aFilename);
				// A cancelled or failed open leaves result null and status unchanged, which is
				// LOADING when called from onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					diffMills = now - loader.timestamp;
					if (aExpirationMills > 0
							&& (diffMills < 0 || diffMills > aExpirationMills))
						updateStatus(PlaylistStatus.STALE);
					else {
						result = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( result );
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported separately.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted value, so callers outside this service see the last state any instance
	 * wrote. A stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus aResult = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		if ((preferences = aContextWrapper.getSharedPreferences(
				"com.mivorio.dev455392.app612198.Audio475114.PlaylistManager",
				Context.MODE_PRIVATE)) != null) {
			if (preferences.contains("STATUS")) {
				aResult = PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return aResult;
	}

	/**
	 * This matches the start of the action names only; the extra keys use a different prefix
	 * without Audio475114.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.";
	}
	
	static void setCurrentPlaylist( Playlist aPlaylist ) {
		currentPlaylist = aPlaylist;
	}
	
    /**
     * Every path short of a successful save ends in ERROR_SAVING and an ERROR broadcast: a null
     * playlist, a null or empty filename, or an IOException. Success sends PLAYLIST_SAVED instead.
     */
    private void savePlaylist( Playlist aPlaylist, String aFilename ) {
    	boolean broadcastError = true;
    	if ( aPlaylist != null ) {
    		if ( aFilename != null && ! "".equals( aFilename )) {
    			updateStatus( PlaylistStatus.SAVING );
    			// The loader is replaced by one wrapping the playlist; onDestroy does not cancel
    			// it while status is SAVING.
    			this.loader = new Playlist.PlaylistLoader( aPlaylist );
    			if ( loader != null ) {
    				try {
    					loader.save( this, aFilename );
    					updateStatus( PlaylistStatus.SAVED );
    					broadcastError = false;
    					broadcastSaved( aFilename );
    				}
    				catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	if ( broadcastError ) {
    		updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( aFilename, null );    		
    	}
    }
    
    /**
     * Callers must update status before calling broadcastError, because that broadcast reads the
     * field for its STATUS extra.
     */
    private void updateStatus( PlaylistStatus aStatus ) {
    	status = aStatus;
    	persistStatus( "STATUS", status );
    }
    
    private void broadcastSaved( String aFilename ) {
    	Intent aBroadcast = new Intent();
		aBroadcast.setAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_SAVED");
		aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", aFilename);
		broadcastManager.sendBroadcast(aBroadcast);
    }
    
    private void persistStatus( String aKey, PlaylistStatus aStatus ) {
    	SharedPreferences preferences;
		if ( ( preferences = getSharedPreferences(
		"com.mivorio.dev455392.app612198.Audio475114.PlaylistManager",
		Context.MODE_PRIVATE ) ) != null ) {
			SharedPreferences.Editor editor;
			if ( ( editor = preferences.edit() ) != null ) {
				editor.putString(aKey, aStatus.name()
						);
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError( String aFilename, String aPlaylistId ) {
    	Intent aBroadcast = new Intent();
		aBroadcast.setAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.ERROR");
		aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS", status.name());
		if ( aFilename != null )
			aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", aFilename);
		if ( aPlaylistId != null )
			aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);   	
		broadcastManager.sendBroadcast( aBroadcast );
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding( ContextWrapper aContextWrapper ) {
    	return readStatus( aContextWrapper ) == PlaylistStatus.EXPANDING;
     }
    
    static boolean isLoading( ContextWrapper aContextWrapper ) {
    	PlaylistStatus aStatus = readStatus( aContextWrapper );
    	return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
     }
    
    static boolean isSaving( ContextWrapper aContextWrapper ) {
    	PlaylistStatus aStatus = readStatus( aContextWrapper );
    	return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
     }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// The loader is not marked cancelled while status is SAVING. Otherwise a pending or
    	// running load is marked cancelled, and a pending or running expansion is cancelled,
    	// before the service goes away.
    	if ( status != PlaylistStatus.SAVING && loader != null &&
    			( loader.isPending() || loader.isRunning() ) )
    	{
    		loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    	}
    	if ( expander != null &&
    			( expander.isPending() || expander.isRunning()) )
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.LOAD".equals(action)) {	
				// LOADING is persisted first so that isLoading reports true while the file is
				// read.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				boolean loadFailed = false;
				// A missing or empty filename fails at once with ERROR_LOADING and an ERROR
				// broadcast, without creating a loader.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
				else {
					final Playlist aPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the null result. A cancelled load therefore
					// reports CANCELLED_LOADING through an ERROR broadcast rather than
					// PLAYLIST_NOT_LOADED. An expander left cancelled by an earlier EXPAND on this
					// instance also counts.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					}
					else if (aPlaylist == null)
						loadFailed = true;
					else // Load succeeded
					{
						if (aPlaylist != null) {
							Intent aBroadcast = new Intent();
							aBroadcast
									.setAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_LOADED");
							aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist gets this playlist.
							Audio475114_PlaylistManager.currentPlaylist = aPlaylist;
							aBroadcast.putExtra(
									"com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", filename);
							aBroadcast.putExtra(
									"com.mivorio.dev455392.app612198.PlaylistManager.extra.PLAYLIST_ID",
									aPlaylist.id);
							broadcastManager.sendBroadcast(aBroadcast);
						}
					}
				}
				// PLAYLIST_NOT_LOADED carries the status loadPlaylist left behind, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell the cause.
				if (loadFailed) {
					Intent aBroadcast = new Intent();
					aBroadcast
							.setAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS",
							status.name());
					aBroadcast.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(aBroadcast);
				}
			}
			else if ("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND starts from currentPlaylist. With none stored, it ends with
				// ERROR_EXPANDING and an ERROR broadcast that has neither filename nor id.
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					String playlistId = playlist.id;
					Playlist aNewPlaylist = null;
					// Each resource id defaults to 0 when absent, so callers must pass all four.
					final int resIdFiles = intent.getIntExtra(
							"com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra(
							"com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra(
							"com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes = intent.getIntExtra(
							"com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME" );
					// Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean isSavingRequired =
							! "".equals( filename ) &&
							intent.getBooleanExtra( "com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					
					// The cancelled flag is checked only before expanding. A cancel that arrives
					// during expand is seen afterwards through expander.isCancelled.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id );
						return;
					} else if (playlist != null) {
						Resources aResources = getResources();
						if (aResources != null) {

							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title );

							if (expander != null) {
								
								final String[] files = aResources
										.getStringArray(resIdFiles);
								final String[] titles = aResources
										.getStringArray(resIdTitles);
								final String[] descriptions = aResources
										.getStringArray(resIdDescriptions);
								final String[] trackTypes = aResources
										.getStringArray(resIdTrackTypes);
								
								// The playlist-level fields are copied from the current playlist
								// so the expanded one keeps its artist, image, album, genre and
								// owner class.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.ownerClassName = playlist.ownerClassName;
								
								aNewPlaylist = expander.expand( files, titles, descriptions, trackTypes ).getPlaylist();
							}
						}
					}
					// The id sent on failure is that of the old playlist, read before expanding.
					if ( expander != null && expander.isCancelled() ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					}
					else if ( aNewPlaylist == null ) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null,  playlistId );
					}
					else {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// AudioService learns of the new playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded( aNewPlaylist );
						
						if (aNewPlaylist != null) {
							Intent aBroadcast = new Intent();
							aBroadcast
									.setAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							aBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = aNewPlaylist;
							aBroadcast.putExtra(
									"com.mivorio.dev455392.app612198.PlaylistManager.extra.PLAYLIST_ID",
									aNewPlaylist.id);
							broadcastManager.sendBroadcast(aBroadcast);
						}
						// Saving runs on the same worker thread after the broadcast, so status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSavingRequired)
							savePlaylist( aNewPlaylist, filename );
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			} else if ("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, and it reports a null currentPlaylist or a
				// missing filename as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist( currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME") );
			} else  if ("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
		// reaches a job that is already running instead of waiting behind it. stopSelf then ends
		// the service, and onDestroy cancels anything still pending.
		if ( intent != null && "com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.CANCEL".equals( intent.getAction()) )
		{
			this.cancelled = true;
			if ( this.loader != null )
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if ( this.expander != null )
				expander.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
