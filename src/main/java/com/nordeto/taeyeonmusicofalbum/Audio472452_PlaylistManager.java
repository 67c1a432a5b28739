/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step also writes a status to private shared preferences,
 * so other components can query it through the static helpers. LOAD opens a file with
 * PlaylistLoader, checks its age, reads it and stores it as the static current playlist. EXPAND
 * builds a larger playlist from string-array resources on top of the current one and can then save
 * it, while SAVE writes the current playlist. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it flags the running loader or expander and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name.
	 * It is volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so a cancel always reaches whichever loader was
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND after their
	 * work or before it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * callers through the getters.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.";
	}

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist because tooOld
	 * requires maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.LOAD", null,
				context, Audio472452_PlaylistManager.class);
		intent.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns UNKNOWN when no status has been written yet; Enum.valueOf throws if the stored name
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so only an open or read gets
		// flagged. The expander is cancelled whatever the status is.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// replaces whatever status loadPlaylist recorded with CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								playlistLoaded.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME", filename);
								playlistLoaded.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							// Here loadPlaylist returned null without being cancelled, so the
							// STATUS extra carries the status it recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoaded.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty file name ends the request before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
			    }
			} else if ("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedFrom = getCurrentPlaylist();
				Playlist expandedTo = null;
				if (expandedFrom != null) {
					// The four ids default to 0, and Resources.getStringArray throws for an id
					// that does not exist, so callers must supply all of them.
					int filesResId = intent.getIntExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving needs both a non-empty file name and the flag. A null name passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							save = true;
						}
					}
					// A cancel that arrived before expansion reports CANCELLED_EXPANDING and
					// returns, so nothing is saved.
					if (!cancelled) {
						if (expandedFrom != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the id and name of the current playlist, then
								// copies its metadata, so the expanded playlist keeps the same
								// identity.
								expander = new Playlist.PlaylistExpander(expandedFrom.id, expandedFrom.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesStr = resources.getStringArray(trackTypesResId);
									expander.description = expandedFrom.description;
									expander.album = expandedFrom.album;
									expander.artist = expandedFrom.artist;
									expander.artwork = expandedFrom.artwork;

									expandedTo = expander.expand(files, titles, descriptions, trackTypesStr).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFrom.id);
						return;
					}
					// Checked before expandedTo, so an expansion cancelled midway is reported as
					// cancelled even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFrom.id);
					} else if (expandedTo != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the current one is
						// replaced.
						AudioService.onPlaylistExpanded(expandedTo);
						if (expandedTo != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedTo);
							playlistExpanded.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expandedTo.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// Runs after the expanded broadcast. savePlaylist overwrites EXPANDED with
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedTo, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedFrom.id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is. If none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only on the fresh path. A stale file, a failed or cancelled open, a
	 * missing file or an IOException all return null, each with its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Age is measured from before the load. With maxAge 86400000 and a timestamp 25 h
				// old, age = 90000000 > maxAge, so the file is STALE. A negative age, meaning the
				// timestamp lies in the future, also counts as too old.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or below skips the check, so any timestamp is accepted.
					boolean tooOld = maxAge > 0L && (age < 0L || age > maxAge);
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told after the status becomes FRESH, and before
						// onHandleIntent broadcasts or stores the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* Saves the playlist under the given file name and broadcasts the result. */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a CANCEL during the save flags this loader,
			// while onDestroy skips it as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSaved = new Intent();
				playlistSaved.setAction("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcastManager.sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or file name is invalid or the save threw an IOException; a
		// successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field is updated first so broadcasts read the new value. SharedPreferences commit writes
	 * synchronously, so a readStatus right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each identifying extra is added only when non-null, and the STATUS extra reflects the status
	 * set just before the call.
	 */
	private void broadcastError(String attemptedFileName, String attemptedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.STATUS", status.name());
		if (attemptedFileName != null) {
			errorIntent.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME", attemptedFileName);
		}
		if (attemptedPlaylistId != null) {
			errorIntent.putExtra("com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", attemptedPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.nordeto.taeyeonmusicofalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still passed on and queued, where onHandleIntent matches it but
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
