/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome to in-process listeners through local broadcasts that carry filename,
 * playlist id or status extras. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static helpers readStatus, isLoading, isExpanding and isSaving can
 * query progress from any context without binding to the service. A successful load or expand
 * replaces the static currentPlaylist and notifies AudioService, and an expand can chain into a
 * save. Cancellation arrives through onStartCommand on the main thread, which flags the service
 * and cancels the active loader or expander before the worker checks them.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME; 
	private static final String ACTION_LOAD_PLAYLIST;
	private static final String ACTION_CANCEL_LOADING_PLAYLIST;
	private static final String ACTION_EXPAND_PLAYLIST;
	private static final String ACTION_SAVE_PLAYLIST;
	
	private static final String BCAST_ERROR;
	private static final String BCAST_PLAYLIST_LOADED;
	private static final String BCAST_PLAYLIST_NOT_LOADED;
	private static final String BCAST_PLAYLIST_EXPANDED;
	private static final String BCAST_PLAYLIST_SAVED;

	private static final String EXTRA_FILENAME;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_STATUS;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_FILES_RES_ID; 
	private static final String EXTRA_TITLES_RES_ID; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID; 
	private static final String EXTRA_TRACK_TYPES_RES_ID; 
	private static final String EXTRA_MAX_AGE_MILLISECS; 
	
	private static final String PLAYLIST_MANAGER_PREFERENCES; // Name of the shared preferences used to remember the loading status, even if the activity
														// is closed down, etc.
	private static final String KEY_STATUS; // Name of the key for the shared preference holding the current status

	static {
		// Action, broadcast and preference names share this prefix, but the extras use a different
		// prefix without the Audio472455 segment, so senders and receivers must use these
		// constants rather than rebuild the keys.
		PACKAGE_NAME = "com.nordeto.taeyeonmusicofalbum.Audio472455.PlaylistManager";
		ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
		ACTION_CANCEL_LOADING_PLAYLIST = PACKAGE_NAME + ".action.CANCEL";
		ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
		ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
		
		BCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
		BCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
		BCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
		BCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
		BCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
		
		EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".FILENAME";
		EXTRA_STATUS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".STATUS";
		EXTRA_PLAYLIST_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".PLAYLIST_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".SAVE_AFTER_EXPANDING";
		EXTRA_FILES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".TRACK_TYPES_RES_ID";
		EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager" + ".extra" + ".MAX_AGE_MILLISECS";
		
		// The preferences file is named after the same prefix, so all status reads and writes go
		// through one file under the key KEY_STATUS.
		PLAYLIST_MANAGER_PREFERENCES = PACKAGE_NAME;
		
		KEY_STATUS = "STATUS";
		
		currentPlaylist = null;
	}
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader for the current load and is replaced by a new loader for each save, so a
	 * cancel always reaches whichever operation created it last.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread after loading or
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Builds the intent that loads the given playlist file.
	// The result is reported via one of the broadcasts above.
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472455_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the staleness check; without this extra it is 24 hours
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error. On
	 * cancellation no status is set here, so the status is still LOADING when the caller checks.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Get the playlist
		Playlist retval = null;
		PlaylistStatus failureStatus = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open(), so a slow open does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled loader that has not failed returns null with no status change, and
				// the caller then reports CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with the default max age 86400000 and a timestamp 25 hours old, the age
				// is 90000000, which exceeds the limit and gives STALE. A negative age means a
				// timestamp in the future, which is also treated as stale.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0) { 
					if(age < 0 || age > maxAgeMillisecs) {
						// Stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The playlist is read only after the staleness check passes, so a stale file is
				// opened but never parsed.
				retval = loader.read(this); 
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the new playlist before onHandleIntent sends
				// BCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(retval);
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e){
				failureStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// give NOT_FOUND instead of ERROR_LOADING.
			if(failureStatus != null) {
				setStatus(failureStatus);
			}
		}
		return retval;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name, and setStatus only ever
	 * writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		// Read the last status stored by setStatus()
		SharedPreferences sharePrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE); // No commit needed
		if (sharePrefs != null) {
			if (sharePrefs.contains(KEY_STATUS)) {
				// The fallback default is never used here because contains() was checked first.
				retval = PlaylistStatus.valueOf(sharePrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}				
		}
		return retval;
	}
	
	/**
	 * Returns PACKAGE_NAME plus a dot, the common start of every action and broadcast name but not
	 * of the extra keys.
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + ".";
	}
	
	/**
	 * The playlist stored here becomes the input for the next expand or save request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save entirely and falls through to
		// the ERROR_SAVING branch.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				// The saved broadcast is sent only after SAVED is stored, so a receiver calling
				// readStatus sees the final state.
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here; broadcastError then leaves out the filename extra.
			broadcastError(playlistFilename, null);
		}

	}
	
	/**
	 * Runs on the worker thread in onHandleIntent, so the blocking commit below holds up only the
	 * queued requests.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharePreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharePreferences != null) {
			SharedPreferences.Editor editor = sharePreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit(); // Applies changes to memory and disk. Apply() changes memory and saves to disk in a separate "commit" thread
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers must call setStatus before this to
	 * report the right cause.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand request can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before any request is handled, because every outcome is
		// sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	 @Override
	    public void onDestroy() {
	    	// A save in progress is left running, while a pending or running load and any expander
	    	// are cancelled.
	    	if (status != PlaylistStatus.SAVING) {
	    		if (loader != null) {
	    			if (loader.isPending() || loader.isRunning()) {
	    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    			}
	    		}
	    	}
	    	if (expander != null) {
	    		if(expander.isPending() || expander.isRunning()) {
	    			expander.cancel();
	    		}
	    	}
	        super.onDestroy();
	    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is validated, so even a rejected request
				// leaves a status transition in preferences.
				setStatus(PlaylistStatus.LOADING);
		        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra the max age is 24 hours, and createLoadIntent sets it to 0 to
		        // turn the check off.
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
		        if(fileName == null || "".equals(fileName)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(fileName, null);
		        	return;
		        }
		        // Handle load
		        Playlist playList = loadPlaylist(fileName, maxAgeMillisecs);
		        // This covers a cancel that onStartCommand delivered while loadPlaylist was
		        // running, which left a null result and no status.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
			} else {
				if (playList != null) {
					// Successfully loaded
					if (playList != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						currentPlaylist = playList;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carried here can be STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);				
				}
			}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				// Expanding needs an already loaded playlist, and without one the error broadcast
				// carries neither a filename nor an id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Id of the playlist being expanded, used when reporting a failure
				final String oldPlaylistId = oldPlaylist.id;
				// Each resource id falls back to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename with the flag set still requests a
				// save, which savePlaylist then reports as ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist retval = null;
				if (cancelled) { 
					// The user cancelled before expanding started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is given the old playlist's id and name, and the lines
						// below copy its description, album, artist and artwork.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.album = oldPlaylist.album;
							playlistExpander.artist = oldPlaylist.artist;
							playlistExpander.artwork = oldPlaylist.artwork;
							retval = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so an expander cancelled mid-run
				// reports CANCELLED_EXPANDING even if build() returned a playlist.
				if (expander != null && expander.isCancelled()) { // The expander was cancelled while running
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (retval != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Successfully expanded
					AudioService.onPlaylistExpanded(retval);
					if (retval != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = retval;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					if (saveAfterExpanding) {
						// Listeners see BCAST_PLAYLIST_EXPANDED first and then
						// BCAST_PLAYLIST_SAVED or an error from the save.
						savePlaylist(retval, playlistFilename); // This will broadcast separately
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		        // If no playlist has been loaded, currentPlaylist is null and this ends in
		        // ERROR_SAVING.
		        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
			} else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				// Nothing to do here, the cancelled flag is set in onStartCommand()
			}						
		}
	}
	
	/**
	 * This runs on the main thread as soon as an intent arrives, so a cancel reaches the running
	 * loader or expander without waiting behind the worker's queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	// stopSelf leads to onDestroy, which cancels the loader and expander again when
		    	// they are still pending or running.
		    	stopSelf();
			}
		}	
		// The superclass queues every intent, including cancel, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
