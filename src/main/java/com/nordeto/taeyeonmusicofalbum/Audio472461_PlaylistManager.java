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

public class Audio472461_PlaylistManager extends IntentService
{
    // IntentService actions
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // PlaylistManager broadcasts
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // the current playlist
    private static Playlist currentPlaylist = null;

    // PlaylistManager internal persistent data
    private static final String SHARED_PREFS_FILE = "com.nordeto.taeyeonmusicofalbum.Audio472461.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    // the current status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the loader and the expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander is replaced on each expand and read from the main thread when a cancel arrives.
     */
    private volatile Playlist.PlaylistExpander expander;

    // the loader / expander should be cancelable
    private volatile boolean cancelled;

    // send results via v4 LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;

    public static String getPrefix()
    {
        return "com.nordeto.taeyeonmusicofalbum.Audio472461.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio472461_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio472461_PlaylistManager.currentPlaylist = playlist;
    }

    public Audio472461_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio472461_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so only this service receives the load action.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check in loadPlaylist, so a file of any age is parsed.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Reads the last persisted status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        // The stored string is an enum name written by setStatus. Renaming or removing a
        // PlaylistStatus constant makes valueOf throw for a value persisted earlier.
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expand replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving because an expand may end by saving to a file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        // initialise the underlying IntentService
        super.onCreate();
        // create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // clean up loader
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // clean up expander
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // basic validation
        if (intent != null)
        {
            // respond to incoming intent
            final String action = intent.getAction();

            // begin loading
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // load the file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // validate
                if (filename == null || "".equals(filename))
                {
                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here. broadcastError then leaves the filename extra
                    // out.
                    broadcastError(filename, null);
                }
                // do the loading
                else
                {
                    // load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of these means the load was interrupted: the cancel flag, a cancelled
                    // loader, or a cancelled expander left from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // not loaded, send broadcast
                    else if (playlist == null)
                    {
                        Intent error = new Intent();

                        error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING. Receivers use it to tell why nothing
                        // was loaded.
                        error.putExtra(EXTRA_STATUS, status.name());
                        error.putExtra(EXTRA_FILENAME, filename);

                        // send the not-loaded broadcast
                        broadcastManager.sendBroadcast(error);
                    }
                    // loaded, send broadcast
                    else
                    {
                        // send a broadcast with the loaded playlist
                        if (playlist != null)
                        {
                            Intent success = new Intent();

                            success.setAction(BROADCAST_PLAYLIST_LOADED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);

                            // make the loaded playlist current
                            setCurrentPlaylist(playlist);

                            // return the loaded playlist ID (will be picked up by any receiver)
                            success.putExtra(EXTRA_FILENAME, filename);
                            success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // send the loaded broadcast
                            broadcastManager.sendBroadcast(success);
                        }
                    }
                }
            }
            // expand the tracks of the current playlist from resource arrays
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // the Playlist to be expanded
                Playlist playlist = null;
                // Expansion works on a snapshot of the current playlist. If none has been loaded,
                // playlist stays null and ERROR_EXPANDING is reported.
                final Playlist current = getCurrentPlaylist();

                // the resource IDs of the files, titles and descriptions to be used as substitutes
                String playlistID = null;
                String filename = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                boolean save = false;

                // validation
                if (current != null)
                {
                    // the playlist to be expanded
                    playlistID = current.id;

                    // resolve the arrays
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // get the filename for saving just in case the Intent extra was specified
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // check if the PlaylistManager should save the new expanded Playlist to a file
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancellation logic
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    // expand the tracks
                    else if (current != null)
                    {
                        // resolve the Resources object
                        Resources resources = getResources();

                        // further validation against potential Resources object null reference
                        if (resources != null)
                        {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(current.id, current.name);

                            // further validation of the expander object
                            if (expander != null)
                            {
                                // get the resolved arrays
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // import the current playlists info before replacing individual track attributes
                                expander.files = current.files;
                                expander.titles = current.titles;
                                expander.descriptions = current.descriptions;
                                expander.trackTypes = current.trackTypes;

                                // make a new playlist with expanded tracks
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // cancellation
                if (current != null && expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                // send a broadcast with the expanded playlist
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent success = new Intent();

                        success.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);

                        // make the expanded playlist current
                        setCurrentPlaylist(playlist);

                        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // send the expanded broadcast
                        broadcastManager.sendBroadcast(success);
                    }

                    // save the expanded playlist to a file
                    if (save)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            // save the current playlist
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            // cancel any pending or active operation on the playlist
            else if (ACTION_CANCEL.equals(action))
            {
                // delegate the execution to the onStartCommand() method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // cancel the task
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Once set, the flag stays true for the rest of this service instance's life, so every
            // later load or expand in this instance reports cancellation.
            cancelled = true;

            // cancel the loader
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            // cancel the expander
            if (expander != null)
                expander.cancel();

            // Stopping the service runs onDestroy, which also cancels the loader and expander.
            // IntentService then quits its worker looper, so intents still queued are dropped.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist file, returning null when it is missing, stale, cancelled or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // initialise the playlist
        Playlist playlist = null;

        // create the loader
        loader = new Playlist.PlaylistLoader();

        // try-catch etc. to handle any exceptions during I/O
        if (loader != null)
        {
            try
            {
                // get the current time
                long now = System.currentTimeMillis();

                // load the file
                loader.open(this, filename);

                // The age check and parse run only when the loader is neither cancelled nor
                // failed. Otherwise the method returns null: a failed loader gives ERROR_LOADING,
                // a cancelled one leaves the status as LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // how stale is the file
                    long age = now - loader.timestamp;

                    // reject the file when it is older than the allowed maximum age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    // load the Playlist POJO here
                    else
                    {
                        // parse the playlist
                        playlist = loader.read(this);

                        // done
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file gets its own status, NOT_FOUND, so receivers can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // return the playlist
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // basic validation prior to attempting save operation
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Status is set again here because savePlaylist is also reached from the expand
            // branch, where the status is EXPANDED at this point.
            setStatus(PlaylistStatus.SAVING);

            // create a loader around the playlist for saving
            loader = new Playlist.PlaylistLoader(playlist);

            // validation
            if (loader == null)
                return;

            try
            {
                // do the saving
                if (false)
                    throw new IOException();
                else
                {
                    loader.save(this, filename);

                    // saved
                    setStatus(PlaylistStatus.SAVED);

                    // send a broadcast with the saved playlist
                    Intent saved = new Intent();

                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);

                    // send the saved broadcast
                    broadcastManager.sendBroadcast(saved);

                    return;
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing or the save threw IOException. Each
        // successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        // set the class-level status
        this.status = status;

        // copy it into the shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(SHARED_PREFS_STATUS, status.name());
                // commit() writes synchronously, so the status is on disk before the next step,
                // and readStatus callers in other components see it. The blocking happens on the
                // IntentService worker thread.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error, with the filename and playlist ID when known.
     */
    private void broadcastError(String filename, String playlistID)
    {
        // send a broadcast with the error results
        Intent error = new Intent();

        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the in-memory status, so callers must call setStatus before broadcastError.
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        // send the error broadcast
        broadcastManager.sendBroadcast(error);
    }
}
