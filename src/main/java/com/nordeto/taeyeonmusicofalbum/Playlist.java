/*
 * Holds one album's playlist and converts it between JSON files and memory. PlaylistLoader reads
 * or writes the file under a state that another thread can set to CANCELLED, and PlaylistExpander
 * builds a new Playlist by laying new track arrays over the ones it holds. Both check for a cancel
 * between steps and return null once cancelled. Track i is described by index i of files, titles,
 * descriptions and trackTypes.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An album's playlist: its metadata and its tracks as parallel arrays (file, title, description,
 * type of each track).
 */
public class Playlist {
	final String id;
	final String name;
	String description;
	String album;
	String artist;
	String artwork;
	/**
	 * The arrays start empty, not null, so a new playlist has zero tracks.
	 */
	String[] files = new String[0];
	String[] titles = new String[0];
	String[] descriptions = new String[0];
	String[] trackTypes = new String[0];

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a playlist file from the app's private files (open, then read), or saves one (save).
	 * The managers set state to CANCELLED from the main thread; the loader then stops and returns
	 * nothing. An exception leaves it FAILED.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * begin, finish and fail check and set the state under the lock and never replace
		 * CANCELLED.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** Last-modified time of the file that open read. */
		long timestamp;
		private Playlist playlist;
		/**
		 * Filled by open and parsed by read; it stays null when open was never called or was
		 * cancelled.
		 */
		private String text;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void open(Context context, String filename) throws IOException {
			// A loader cancelled before it starts returns without opening the file, so read then
			// returns null.
			if (!begin()) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				// A missing file throws FileNotFoundException from openFileInput before this runs;
				// the catch below marks the loader FAILED and rethrows.
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check runs once per 4096-byte chunk; a cancel leaves text null and
					// throws nothing.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		/** Returns the playlist that open read, or null when the loader was cancelled. */
		Playlist read(Context context) throws IOException {
			if (isCancelled() || text == null) {
				return null;
			}
			try {
				JSONObject json = new JSONObject(text);
				// A missing or null string member becomes null, since isNull is true for both; a
				// missing array throws JSONException, which is rethrown as IOException with the
				// state FAILED.
				Playlist result = new Playlist(string(json, "id"), string(json, "name"));
				result.description = string(json, "description");
				result.album = string(json, "album");
				result.artist = string(json, "artist");
				result.artwork = string(json, "artwork");
				result.files = strings(json.getJSONArray("files"));
				result.titles = strings(json.getJSONArray("titles"));
				result.descriptions = strings(json.getJSONArray("descriptions"));
				result.trackTypes = strings(json.getJSONArray("trackTypes"));
				// A cancel that comes during parsing still wins: finish keeps CANCELLED and the
				// parsed playlist is discarded.
				finish();
				return isCancelled() ? null : result;
			} catch (JSONException e) {
				fail();
				throw new IOException(e.getMessage(), e);
			}
		}

		// A save runs to its end even when cancelled, since the managers then report it saved.
		void save(Context context, String filename) throws IOException {
			// A cancelled save keeps the state CANCELLED through finish and fail, so it never
			// shows FINISHED.
			begin();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and read back as null through isNull.
				json.put("description", playlist.description);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("artwork", playlist.artwork);
				json.put("files", new JSONArray(playlist.files));
				json.put("titles", new JSONArray(playlist.titles));
				json.put("descriptions", new JSONArray(playlist.descriptions));
				json.put("trackTypes", new JSONArray(playlist.trackTypes));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				finish();
			} catch (IOException | JSONException e) {
				fail();
				// An IOException from opening or writing is rethrown unchanged; a JSONException is
				// wrapped, so callers only need to catch IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
			}
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++) {
				// A null element stays null instead of becoming the string "null".
				result[i] = array.isNull(i) ? null : array.getString(i);
			}
			return result;
		}

		// The state moves on only while nobody has cancelled the loader.
		private synchronized boolean begin() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish() {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FINISHED;
			}
		}

		private synchronized void fail() {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a new playlist with the same id, name and metadata, whose tracks come from resource
	 * arrays: index i of each array replaces what the expander held at i.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String name;
		/**
		 * Uses PlaylistLoader's LoaderState but never sets FAILED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		String description;
		String album;
		String artist;
		String artwork;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
			// The cancel check and the move to RUNNING use the lock that cancel takes, so a cancel
			// comes either before or after both; the merging itself runs without the lock.
			synchronized (this) {
				if (isCancelled()) {
					return this;
				}
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// For example, held titles {A, B, C} with new titles {X} give {X, B, C}, and held {A}
			// with new {X, Y} give {X, Y}.
			files = replace(files, newFiles);
			titles = replace(titles, newTitles);
			descriptions = replace(descriptions, newDescriptions);
			trackTypes = replace(trackTypes, newTrackTypes);
			return this;
		}

		private String[] replace(String[] held, String[] entries) {
			// A null held array, as before the first expand, counts as empty.
			if (held == null) {
				held = new String[0];
			}
			String[] result = new String[Math.max(held.length, entries.length)];
			// A cancel during the loop stops filling and leaves the rest null; build then returns
			// null, so the partial array is never handed out.
			for (int i = 0; i < result.length && !isCancelled(); i++) {
				result[i] = i < entries.length ? entries[i] : held[i];
			}
			return result;
		}

		/** Returns the expanded playlist, or null when the expander was cancelled. */
		synchronized Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.artwork = artwork;
			// Merging with empty arrays gives the playlist its own copies, and a field that was
			// never expanded becomes an empty array.
			playlist.files = replace(files, new String[0]);
			playlist.titles = replace(titles, new String[0]);
			playlist.descriptions = replace(descriptions, new String[0]);
			playlist.trackTypes = replace(trackTypes, new String[0]);
			state = PlaylistLoader.LoaderState.FINISHED;
			return playlist;
		}

		/**
		 * CANCELLED is never replaced afterwards: expand returns early and build returns null.
		 */
		synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}
