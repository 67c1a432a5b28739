/*
 * Runs each album screen: it asks the screen's playlist manager service to load the saved playlist
 * and waits on the local broadcast bus for the answer, sending an EXPAND request built from the
 * screen's resource arrays when PLAYLIST_NOT_LOADED comes back. It binds the audio cache service
 * so rows can carry cached paths, and it re-lists the tracks on every other manager or cache
 * broadcast. A tap shows progress dialog 3 and runs a LoadTask whose result the subclass's
 * handlers turn into info fields, the track_info view and alert dialog 2; a long tap downloads or
 * deletes the cached copy.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the track list of the playlist that the screen's manager
 * loads (or first builds from the screen's string arrays), the audio cache bound with the
 * screen's cache file, and the track info dialogs. Each screen supplies its manager and the
 * callbacks that fill its own info fields.
 */
abstract class AlbumActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.nordeto.taeyeonmusicofalbum.PlaylistManager.extra.";
    private static final String AUDIO_CACHE_BROADCAST = "com.nordeto.taeyeonmusicofalbum.AudioCache.broadcast.";

    private final String screen;
    private final int albumTitleResId;
    /**
     * Kept in the order files, titles, descriptions, track types; the receiver sends indices 0 to
     * 3 as the matching EXPAND extras, so reordering breaks that mapping.
     */
    private final int[] trackArrayResIds;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Null until the service connects and again after it disconnects; showTracks and toggleCached
     * both test for that.
     */
    AudioCacheService audioCache;
    private TextView trackInfoView;
    private RecyclerView trackList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action starts the expand; PLAYLIST_LOADED, PLAYLIST_EXPANDED and the three
            // cache broadcasts all fall to the else and re-list, which re-reads both the playlist
            // and the cached paths.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First run: build the playlist from the screen's arrays and save it.
                setPlaylist(new Playlist(screen, getString(albumTitleResId)));
                // The load intent for the same playlist file is reused with its action switched to
                // EXPAND, carrying the four array ids and a save flag of true.
                startService(createLoadIntent(screen + ".playlist")
                        .setAction(managerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrayResIds[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrayResIds[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrayResIds[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrayResIds[3])
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            // The cache file is set before the re-list so isCached and getCachedPath answer for
            // this screen; rows listed before the bind had empty paths.
            audioCache.setCurrentFile(screen + ".cache");
            showTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    AlbumActivity(String screen, int albumTitleResId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.screen = screen;
        this.albumTitleResId = albumTitleResId;
        this.trackArrayResIds = new int[] {filesResId, titlesResId, descriptionsResId, trackTypesResId};
    }

    abstract Playlist playlist();

    abstract void setPlaylist(Playlist playlist);

    /** True while the screen's manager is loading or expanding. */
    abstract boolean isBusy();

    /** The prefix of the manager's actions and broadcasts, as its load action shows it. */
    String managerPrefix() {
        // Only the action is read, so an empty filename is enough. Example: "p.action.LOAD" has 13
        // characters, loses its last 11 and gives "p.". The cut is by length with no check, so the
        // action must end in action.LOAD.
        String load = createLoadIntent("").getAction();
        return load.substring(0, load.length() - "action.LOAD".length());
    }

    abstract Intent createLoadIntent(String filename);

    abstract LoadTask.ResultCallback resultCallback(AudioItem item);

    /** The screen's track info fields, in the order they are shown. */
    abstract String[] trackInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle(albumTitleResId);
        Glide.with(this).load(R.drawable.album_art).into((ImageView) findViewById(R.id.album_art));
        trackInfoView = (TextView) findViewById(R.id.track_info);
        trackList = (RecyclerView) findViewById(R.id.tracks);
        // The adapter is set before the receiver and the bind can fire, because showTracks calls
        // getAdapter() on this list.
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(new TrackAdapter());

        // Registered before the load request at the end of onCreate, so the manager's reply cannot
        // be broadcast before anyone listens.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        // The cached copies change the items' paths.
        for (String broadcast : new String[] {"LOADED", "DOWNLOADED", "DELETED"}) {
            filter.addAction(AUDIO_CACHE_BROADCAST + broadcast);
        }
        // A filter fails any intent that carries a category it lacks, so this lets broadcasts
        // tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(screen + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        // CANCEL reuses the load intent with its action swapped and is sent only while busy, so an
        // idle manager is not started just to cancel.
        if (isBusy()) {
            startService(createLoadIntent(screen + ".playlist").setAction(managerPrefix() + "action.CANCEL"));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** Lists the current playlist's tracks. */
    void showTracks() {
        items.clear();
        Playlist playlist = playlist();
        if (playlist != null) {
            // titles and descriptions are read at the index of files, so each must be at least
            // files.length long or this throws.
            for (int i = 0; i < playlist.files.length; i++) {
                String url = playlist.files[i];
                String path = audioCache != null && audioCache.isCached(url) ? audioCache.getCachedPath(url) : "";
                items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], url, path));
            }
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    void showTrackInfo(AudioItem item) {
        showDialog(3);
        new LoadTask(item, resultCallback(item)).execute();
    }

    /** Downloads the track into the audio cache, or deletes the cached copy. */
    void toggleCached(AudioItem item) {
        if (audioCache != null) {
            if (audioCache.isCached(item.url)) {
                audioCache.deleteFile(item.url);
            } else {
                audioCache.downloadFile(item.url);
            }
        }
    }

    /**
     * Code -1 runs noSource, -3 runs unreadable, and every other code, such as 0 or -2, hands
     * result.info to onTrackInfo unchecked.
     */
    void dispatchLoadResult(LoadResult result, TrackInfoCallback onTrackInfo, Runnable noSource, Runnable unreadable) {
        if (result.code == -1) {
            noSource.run();
        } else if (result.code == -3) {
            unreadable.run();
        } else {
            onTrackInfo.onTrackInfo(result.info);
        }
    }

    /**
     * Example: fields "A", "", null, "Pop", "", "x" give "A\nPop\nx"; blank fields leave no empty
     * lines, and all blank gives an empty string.
     */
    String trackInfoText() {
        StringBuilder text = new StringBuilder();
        for (String field : trackInfo()) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    void updateTrackInfoText() {
        trackInfoView.setText(trackInfoText());
    }

    void setTrackInfoVisible(boolean visible) {
        trackInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // The message is fixed when the dialog is first created, and onPrepareDialog is not
        // overridden, so the handlers call removeDialog(2) before each showDialog(2) to get
        // current text.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText()).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1's root is a TextView, which the cast in onBindViewHolder relies
            // on; the empty anonymous subclass exists because ViewHolder is abstract.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
            holder.itemView.setOnLongClickListener(view -> {
                toggleCached(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
