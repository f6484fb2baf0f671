package com.elvano.app;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, as {@link Audioplayer_1606964778_82b22d6581_PlaylistManager} loads,
 * expands and saves it.
 */
public class Playlist {

	String playlistId;
	String basePath;
	String title;
	String author;
	String description;
	String coverArt;
	final List<Track> tracks = new ArrayList<Track>();

	static final class Track {
		final String id;
		final String title;
		final String description;
		final String type;

		Track(final String id, final String title, final String description, final String type) {
			this.id = id;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	Playlist() {
	}

	/**
	 * The playlist that a loaded file holds.
	 */
	Playlist(final PlaylistFile file, final Context context) {
		this.playlistId = file.playlist.playlistId;
		this.basePath = file.playlist.basePath;
		this.title = file.playlist.title;
		this.author = file.playlist.author;
		this.description = file.playlist.description;
		this.coverArt = file.playlist.coverArt;
		this.tracks.addAll(file.playlist.tracks);
	}

	/**
	 * A playlist's file among the app's private files: the playlist and the time it was saved, as
	 * one JSON object.
	 */
	static final class PlaylistFile {

		enum PlaylistFileState {
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True until a load or save has run to its end; one that was cancelled stays active, as
		 * its result is not to be used.
		 */
		boolean isActive() {
			return (state != PlaylistFileState.FINISHED) && (state != PlaylistFileState.FAILED);
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(final Context context, final String name) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				final JSONObject json = new JSONObject(new String(
						new AtomicFile(context.getFileStreamPath(name)).readFully(), "UTF-8"));
				final Playlist loaded = new Playlist();
				loaded.playlistId = json.getString("playlistId");
				loaded.basePath = json.optString("basePath", null);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.description = json.optString("description", null);
				loaded.coverArt = json.optString("coverArt", null);
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.getString("id"), track.getString("title"),
							track.getString("description"), track.getString("type")));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (final IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			} catch (final JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			}
			finish();
		}

		void save(final Context context, final String name) throws IOException {
			state = PlaylistFileState.RUNNING;
			final AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
			FileOutputStream out = null;
			try {
				timestamp = System.currentTimeMillis();
				final JSONArray tracks = new JSONArray();
				for (final Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("id", track.id).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				final JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
						.put("basePath", playlist.basePath).put("title", playlist.title)
						.put("author", playlist.author).put("description", playlist.description)
						.put("coverArt", playlist.coverArt).put("tracks", tracks)
						.put("timestamp", timestamp);
				out = file.startWrite();
				out.write(json.toString().getBytes("UTF-8"));
				file.finishWrite(out);
			} catch (final IOException | JSONException e) {
				state = PlaylistFileState.FAILED;
				file.failWrite(out);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		/** A cancel that came while the work ran is kept. */
		private void finish() {
			if (state == PlaylistFileState.RUNNING) {
				state = PlaylistFileState.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist of the given id and base path from string-array resources.
	 */
	static final class PlaylistExpander {

		enum ExpanderState {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String title;
		String author;
		String description;
		String coverArt;
		private final Playlist playlist = new Playlist();

		PlaylistExpander(final String playlistId, final String basePath) {
			playlist.playlistId = playlistId;
			playlist.basePath = basePath;
		}

		/**
		 * True until build has run to its end; one stopped by cancel stays active.
		 */
		boolean isActive() {
			return state != ExpanderState.FINISHED;
		}

		/**
		 * Stops the expander while it is pending or running; it then builds nothing.
		 */
		synchronized void cancel() {
			if ((state == ExpanderState.PENDING) || (state == ExpanderState.RUNNING)) {
				state = ExpanderState.CANCELLED;
			}
		}

		PlaylistExpander addTracks(final String[] itemIds, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; (i < itemIds.length) && (state == ExpanderState.RUNNING); i++) {
				playlist.tracks.add(new Track(itemIds[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when the expander was stopped.
		 */
		synchronized Playlist build() {
			if (state == ExpanderState.CANCELLED) {
				return null;
			}
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.coverArt = coverArt;
			state = ExpanderState.FINISHED;
			return playlist;
		}
	}
}
