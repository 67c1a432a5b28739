/*
 * Runs playlist load, expand and save jobs as an Android IntentService, one queued Intent at a
 * time on a worker thread, and reports each outcome through local broadcasts. A load reads a
 * playlist file, optionally rejecting it by age, and records it in the static lastPlaylist. An
 * expand builds a larger playlist from that stored one plus string-array resources, and can save
 * it. Every status change is also committed to SharedPreferences, so static helpers can query
 * progress from any context. A CANCEL Intent is acted on in onStartCommand on the main thread,
 * which is why the fields shared with the worker are volatile.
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

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Actions this service accepts; the broadcast constants below are the actions it sends back to
     * local receivers.
     */
    private static final String ACTION_LOAD = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day, 86,400,000 ms, used when a LOAD Intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    private static final String STATUS_KEY = "STATUS";
    /**
     * SharedPreferences file that holds only the STATUS_KEY entry written by setStatus.
     */
    private static final String PREF_NAME = "com.nordeto.taeyeonmusicofalbum.Audio472459.PlaylistManager";
    /**
     * Set in onCreate; every broadcast goes through it, so it stays inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy and broadcastError; the persisted copy
     * lives under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist lastPlaylist;
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the read playlist, or null with the reason left in status (STALE, NOT_FOUND or
     * ERROR_LOADING); a cancelled loader also yields null, and onHandleIntent reports that case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open, so a slow open does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the one-day default, a file stamped 25 hours ago gives 90,000,000 ms,
                    // which exceeds 86,400,000, so the status becomes STALE and nothing is read.
                    long loadedAge = now - loader.timestamp;
                    // A negative age means the file's timestamp lies in the future
                    if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached when the age is within range or maxAgeMillis is 0 or less;
                        // AudioService is told before any broadcast is sent.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Reads the persisted status, so a caller outside the service sees the last value committed by
     * setStatus, or UNKNOWN if none has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    public static String getPreferencesName() {
        return PREF_NAME + ".";
    }
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING plus an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see it; onDestroy leaves it running while status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            loader.save(this, filename);
            // The SAVED status is committed before the broadcast, so a receiver that calls
            // readStatus already sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(ACTION_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(saveIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * commit() writes synchronously, so readStatus on another thread sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Carries the current status name, so receivers learn which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    /**
     * These three checks read the persisted status rather than the field, so they work without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save that is under way is left alone, while a pending or running load or expand is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here; the one-day default applies only to Intents
                // built without that extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrived mid-load overrides the FRESH
                // status with CANCELLED_LOADING and no success broadcast is sent.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getLastPlaylist
                        // gets this playlist.
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the stored playlist; without a prior load or
                // setLastPlaylist it goes to the ERROR_EXPANDING branch at the end.
                Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    String originalId = playlistToExpand.id;
                    // A missing id extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // receives null and reports ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This flag is checked before the resource arrays are read, so a cancel that
                    // arrives first skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source id and name and copies artist, album,
                            // description and artwork below, so the expanded playlist keeps that
                            // metadata.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = playlistToExpand.artist;
                                expander.album = playlistToExpand.album;
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel issued from onStartCommand while expand was running; the
                    // error carries the original id.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Listeners are notified with the expanded playlist, which lastPlaylist
                        // below becomes.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saves only after EXPANDED has been broadcast, so receivers may get
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds at this moment, which may come from an earlier
                // load or expand.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, and onDestroy then cancels the loader or expander again.
            stopSelf();
        }
        // The CANCEL Intent still goes to super, which queues it; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
