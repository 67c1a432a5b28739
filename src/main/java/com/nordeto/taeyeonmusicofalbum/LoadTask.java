/*
 * Reads one AudioItem's tags with MediaMetadataRetriever on a background thread and delivers a
 * LoadResult to a ResultCallback on the main thread. A local path uses the plain setDataSource; a
 * url uses the form that takes a header map, given an empty one. The retriever is released on
 * every path after it is created.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the main thread, from its cached copy when it has one, else from its
 * url. A failure is reported through onError (with the track's title) before onResult.
 */
class LoadTask extends AsyncTask<Void, Void, LoadResult> {
    interface ResultCallback {
        void onResult(LoadResult result);

        void onError(String id, int code);
    }

    private final AudioItem item;
    private final ResultCallback callback;

    LoadTask(AudioItem item, ResultCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(Void... none) {
        // A null or empty path means there is no cached copy and the url is used; with neither, -1
        // is returned before any retriever is created.
        boolean cached = item.path != null && item.path.length() > 0;
        String source = cached ? item.path : item.url;
        if (source == null || source.length() == 0) {
            return new LoadResult(null, -1);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (cached) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with none of artist, album, genre or year still gives code 0, with a null
            // info.
            boolean tagged = artist != null || album != null || genre != null || year != null;
            return new LoadResult(tagged ? new TrackInfo(artist, album, genre, year) : null, 0);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read, which the retriever reports as a
            // RuntimeException, ends here as -3.
            return new LoadResult(null, -3);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result.code != 0) {
            callback.onError(item.title, result.code);
        }
        callback.onResult(result);
    }
}
