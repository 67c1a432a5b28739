/*
 * Runs playlist work in the background, one intent at a time: LOAD reads a playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and can chain a save, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can poll it through readStatus. Results go out as local broadcasts. The static
 * currentPlaylist, set by a successful LOAD or EXPAND, is what EXPAND and SAVE work on. CANCEL
 * arrives on the main thread in onStartCommand and flags the running loader or expander, which the
 * worker checks after each stage.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix is a static method returning a literal, so calling it from these field
	 * initializers works even for fields declared above it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = Audio472457_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = Audio472457_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String STATUS_PREFERENCE_NAME = "com.nordeto.taeyeonmusicofalbum.Audio472457.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, one day; applied only when a LOAD intent has no max-age extra, since
	 * createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60L * 60L * 24L * 1000L;
	/**
	 * Process-wide and shared with the static accessors; this class replaces it only on a
	 * successful LOAD or EXPAND or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return "com.nordeto.taeyeonmusicofalbum.Audio472457.PlaylistManager.";
	}
	private static final String ACTION_EXPAND = Audio472457_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio472457_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio472457_PlaylistManager.getActionPrefix() + "action.CANCEL";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Reads the persisted status, not the field, so it answers from any component even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio472457_PlaylistManager.readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading here and saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio472457_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio472457_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * UNKNOWN when nothing was stored; a stored string that matches no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

		if (statusPrefs != null && statusPrefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent runs only after onCreate, and every broadcast path uses
		// it.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches the loader and expander while the worker is
		// still busy in onHandleIntent. The cancel intent still goes to super, which queues it;
		// when the worker reaches it, no action branch matches.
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

				// stopSelf leads to onDestroy, which cancels again through its running or pending
				// checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/* the loader is left alone once saving has started */
		if (status != PlaylistStatus.SAVING) {
			/* if we are currently loading the playlist (or waiting for a
			 * response), signal intent to cancel */
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		/* if we are currently expanding the playlist, cancel */
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// The expander is cancelled whatever the status, unlike the loader.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Resources resources;
			Playlist loadedPlaylist;
			Playlist tempPlaylist;
			Intent broadcastIntent;
			Playlist currentPlaylistCopy;
			String filename;
			String origPlaylistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;

			String action = intent.getAction();
			long maxAgeMillis;

			// At most one of the three branches runs, since the action strings differ; each branch
			// starts by persisting its status.
			if (ACTION_LOAD.equals(action)) {
				/* we are now loading! */
				writeStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; an intent from createLoadIntent carries
				// 0.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio472457_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					/* we weren't given a filename, so exit with error */
					writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);

					return;
				}

				/* attempt to load the playlist */
				loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

				// loadPlaylist returns null on cancel without writing a status, so
				// CANCELLED_LOADING is written here; an expander left from an earlier EXPAND
				// intent that was cancelled also ends the load this way.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

					return;
				}

				// The status extra tells why, as loadPlaylist wrote it: NOT_FOUND, STALE or
				// ERROR_LOADING.
				if (loadedPlaylist == null) {
					/* we were unable to read the playlist for some reason; broadcast failure */
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load leaves
						// the previous one in place.
						Audio472457_PlaylistManager.currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if (ACTION_EXPAND.equals(action)) {
				/* we are now expanding! */
				writeStatus(PlaylistStatus.EXPANDING);

				// Taken once so the rest of the branch works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				currentPlaylistCopy = Audio472457_PlaylistManager.currentPlaylist;

				/* we really can't run this without a playlist to run it on */
				if (currentPlaylistCopy != null) {
					origPlaylistId = currentPlaylistCopy.id;
					// The four resource ids must be supplied; each is looked up with
					// getStringArray below, which throws Resources.NotFoundException for an id it
					// cannot find.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off, but a missing filename still leads
					// into savePlaylist.
					saveAfterExpanding = (("".equals(filename) == false) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					tempPlaylist = null;

					// A CANCEL handled before this point stops the expand before any resources are
					// read.
					if (this.cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistCopy.id);
						return;
					} else if (currentPlaylistCopy != null) {
						resources = this.getResources();

						if (resources != null) {
							/* attempt to expand the playlist */
							expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = currentPlaylistCopy.artist;
								expander.album = currentPlaylistCopy.album;
								expander.description = currentPlaylistCopy.description;
								expander.artwork = currentPlaylistCopy.artwork;
								tempPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before tempPlaylist, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						/* expander cancelled -- quit before setting status to anything else */
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylistId);

						return;
					}

					if (tempPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(tempPlaylist);

						if (tempPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio472457_PlaylistManager.currentPlaylist = tempPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The save runs inside the same intent, so status moves on from EXPANDED
							// to SAVED or ERROR_SAVING, through SAVING unless the filename is null.
							this.savePlaylist(tempPlaylist, filename);

							return;
						}
					} else {
						// Also reached when getResources returned null, since tempPlaylist then
						// stays null.
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
				} else {
					// Without a prior LOAD or setCurrentPlaylist there is nothing to expand, and
					// the error carries neither filename nor id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

					return;
				}
			}

			if (ACTION_SAVE.equals(action)) {
				/* we are now saving! */
				writeStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is shared at this moment; savePlaylist writes SAVING
				// again and rejects a null playlist or filename.
				this.savePlaylist(Audio472457_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns null, with a status written, for a missing file (NOT_FOUND), a failed open or read
	 * (ERROR_LOADING) or a stale file (STALE); for a cancelled open it returns null without a
	 * status. The loader is kept in the field so a CANCEL can flag it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long playlistTimestamp;
		long currentMillis;
		long ageMillis;
		boolean playlistStale;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				/* open the playlist file */
				currentMillis = System.currentTimeMillis();
				// The clock is read before open so the age is measured from when loading began.
				this.loader.open(this, filename);

				// A cancelled loader returns without writing a status; a failed one writes
				// ERROR_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					/* a cancelled or failed loader yields no playlist */
					if (this.loader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				/* extract the timestamp of the playlist to determine if the raw data
				 * is stale or not */
				playlistTimestamp = this.loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit, so the file is stale; a timestamp in the future gives
				// a negative age, also stale; maxAgeMillis of 0 or less skips the test.
				ageMillis = currentMillis - playlistTimestamp;
				playlistStale = (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis));

				if (playlistStale) {
					/* playlist is too old to use, so indicate this by saving
					 * status and returning a null playlist */
					writeStatus(PlaylistStatus.STALE);

					return null;
				}

				/* now load the full playlist */
				playlist = this.loader.read(this);
				/* the playlist is ready to use, so indicate
				 * this by saving status */
				writeStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. The new loader
	 * replaces the field only after status is SAVING, so onDestroy leaves it alone while it
	 * writes; an exception other than IOException passes to the caller with status still SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;

		if (playlist == null || filename == null || "".equals(filename)) {
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);

			return;
		}

		/* we're currently saving the playlist */
		this.writeStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, filename);
			/* the playlist is saved, so indicate this by saving status */
			this.writeStatus(PlaylistStatus.SAVED);
			/* report success */
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ie) {
			ie.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * readStatus in any component sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();

			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(PREFERENCE_STATUS, s.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Takes its status extra from the field, so callers write the failing status first, as every
	 * call here does; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
