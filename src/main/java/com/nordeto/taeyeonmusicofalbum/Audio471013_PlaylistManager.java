/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Outcomes go out as local broadcasts. Each step also records a PlaylistStatus in private
 * shared preferences, so other components can poll it through getStatus. The loaded or expanded
 * playlist lives in a static field that callers read through getCurrentPlaylist. Expanding works
 * on that field, so a load or setCurrentPlaylist must come first. Cancel requests arrive on the
 * main thread in onStartCommand and set volatile flags and loader or expander states, which the
 * worker checks after each step.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

public class Audio471013_PlaylistManager extends android.app.IntentService
	{
	private static final String PREFIX = "com.nordeto.taeyeonmusicofalbum.Audio471013.PlaylistManager.";
	private static final String PREFS_NAME = "com.nordeto.taeyeonmusicofalbum.Audio471013.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * These are volatile because the worker assigns them while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * It is static so it outlives each service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Once set, this flag makes later load and expand handling in this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in memory for broadcasts and for onDestroy; setStatus also persists it for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The extras carry the current status name so receivers can tell which failure happened. File
	 * name and id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
			}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		android.content.SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = null;
		if (sharedPrefs != null) {
			editor = sharedPrefs.edit();
			}
		if (editor != null) {
			editor.putString("STATUS", newStatus.name());
			editor.commit();
			}
	}
	
	/**
	 * A zero maximum age turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				}
		}
		return result;
	}
	
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable. Cancelled leaves the status as it was; failed is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so the age is measured from when the load began.
				long time = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// A playlist saved 90,000 ms ago with a one-day maximum (86,400,000 ms) is
						// FRESH; a negative age means a future timestamp.
						long age = time - loader.timestamp;
						// A positive maximum age rejects playlists saved too long ago or in the future
						if (maxAge <= 0L || age >= 0L && age <= maxAge) {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (java.io.FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in the loader field lets onDestroy see it, and onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				Intent intent;
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			}
			catch (java.io.IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			cancelLoader: {
				loaderActive: {
					if (loader != null) {
						if (loader.isPending()) {
							break loaderActive;
						}
						if (loader.isRunning()) {
							break loaderActive;
						}
					}
					break cancelLoader;
				}
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending()) {
				expander.cancel();
			}
			else if (expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		boolean saveAfterExpanding = false;
		Intent resultIntent = null;
		String fileName = null;
		Playlist playlist = null;
		Playlist expandedPlaylist = null;
		long maxAge = 0L;
		String playlistId = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day; createLoadIntent always
				// passes 0, which means no limit.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading, including a cancelled expander left
					// over from an earlier intent.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						// This carries the status that loadPlaylist set, such as STALE or
						// NOT_FOUND.
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// can't change the source during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving, but a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The source's metadata is copied to the expander so the
									// expanded playlist keeps it.
									expander.description = sourcePlaylist.description;
									expander.album = sourcePlaylist.album;
									expander.artist = sourcePlaylist.artist;
									expander.artwork = sourcePlaylist.artwork;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
					}
					// The expander may have been cancelled from the main thread while expand was
					// running.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist switches to
						// it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
							}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, saveFileName);
			}
			else {
				// Cancelling is handled in onStartCommand
				if (ACTION_CANCEL.equals(action)) {
					
				}
			}
		}
	}
}
