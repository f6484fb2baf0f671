/*
 * Exercises the load, save, expand and cancel requests of
 * Audioplayer_1606964778_82b22d6581_PlaylistManager through Host. It checks the broadcasts the
 * service sends, the status it persists and the static current playlist. setUp installs a fresh
 * current playlist before each test, because that playlist is static and outlives a test. Requests
 * are built by request and expand and run to completion by Host.start. Their outcome is read
 * either from the status extra of the last broadcast or from readStatus.
 */
package com.elvano.app;

import static com.elvano.app.Audioplayer_1606964778_82b22d6581_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private Host host;

	@Before
	public void setUp() {
		// Records the five playlist broadcasts; any other action is ignored.
		host = new Host(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
		// The current playlist is static, so each test starts from this one whatever an earlier
		// test left behind.
		final Playlist playlist = new Playlist();
		playlist.playlistId = "evening";
		playlist.basePath = "http://127.0.0.1/audio/";
		playlist.title = "Evening";
		playlist.author = "Elvano";
		setCurrentPlaylist(playlist);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * A null file name is allowed here, which the save-error test uses.
	 */
	private Intent request(final String action, final String fileName) {
		return new Intent(action, null, host.app, Audioplayer_1606964778_82b22d6581_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, fileName);
	}

	/**
	 * Four string-array resources hold the files, titles, descriptions and track types; their two
	 * entries become the two tracks checked in the first test.
	 */
	private Intent expand() {
		return request(ACTION_EXPAND, null)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	private PlaylistStatus status() {
		return readStatus(host.app);
	}

	/**
	 * Returns the enum name carried by the latest broadcast of that action; it fails if no such
	 * broadcast was received.
	 */
	private String lastStatusExtra(final String action) {
		final java.util.List<Intent> intents = host.received(action);
		return intents.get(intents.size() - 1).getStringExtra(EXTRA_STATUS);
	}

	@Test
	public void expandedAndSavedPlaylistLoadsBackWhole() {
		// Expands and saves in one request, so both EXPANDED and SAVED broadcasts are expected and
		// the status ends at SAVED.
		host.start(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "evening.json"));

		assertEquals("evening", host.received(BROADCAST_PLAYLIST_EXPANDED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("evening.json", host.received(BROADCAST_PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
		assertEquals(PlaylistStatus.SAVED, status());

		// The current playlist is cleared, so the loaded playlist can only come from evening.json.
		setCurrentPlaylist(null);
		host.start(createLoadIntent(host.app, "evening.json"));

		assertEquals("evening", host.received(BROADCAST_PLAYLIST_LOADED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		// A successful load leaves the status at FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, status());
		final Playlist loaded = getCurrentPlaylist();
		// The load also hands the very same object to AudioService.
		assertSame(loaded, AudioService.playlist);
		assertEquals("Evening", loaded.title);
		assertEquals("Elvano", loaded.author);
		assertEquals("http://127.0.0.1/audio/", loaded.basePath);
		assertEquals(2, loaded.tracks.size());
		// Index 1 is the second entry of each resource array.
		final Playlist.Track second = loaded.tracks.get(1);
		assertEquals("evening.mp3", second.id);
		assertEquals("Evening", second.title);
		assertEquals("The second track", second.description);
		assertEquals("audio", second.type);
	}

	@Test
	public void expandWithoutSavingKeepsTheTracksInMemory() {
		host.start(expand());

		assertEquals(PlaylistStatus.EXPANDED, status());
		assertEquals(2, getCurrentPlaylist().tracks.size());
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertTrue(host.received(BROADCAST_PLAYLIST_SAVED).isEmpty());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		host.start(request(ACTION_SAVE, "plain.json"));

		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(host.app.getFileStreamPath("plain.json").exists());
	}

	@Test
	public void loadEndsInTheStatusOfAMissingStaleOrBadFile() throws Exception {
		// A file that does not exist gives NOT_FOUND on the not-loaded broadcast.
		host.start(request(ACTION_LOAD, "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), lastStatusExtra(BROADCAST_PLAYLIST_NOT_LOADED));

		host.start(request(ACTION_SAVE, "old.json"));
		Thread.sleep(20);
		// The file was saved at least 20 ms before a load that allows 10 ms of age, so the file
		// counts as stale.
		host.start(request(ACTION_LOAD, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals(PlaylistStatus.STALE.name(), lastStatusExtra(BROADCAST_PLAYLIST_NOT_LOADED));

		// Content that does not parse as a playlist gives ERROR_LOADING.
		final FileOutputStream out = host.app.openFileOutput("bad.json", 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		host.start(request(ACTION_LOAD, "bad.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastStatusExtra(BROADCAST_PLAYLIST_NOT_LOADED));

		// An empty name is reported on the error broadcast, not on the not-loaded one.
		host.start(request(ACTION_LOAD, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastStatusExtra(BROADCAST_ERROR));
		assertTrue(host.received(BROADCAST_PLAYLIST_LOADED).isEmpty());
	}

	@Test
	public void expandAndSaveWithoutAPlaylistOrNameEndInErrors() {
		// A save with no file name fails even though a current playlist exists.
		host.start(request(ACTION_SAVE, null));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), lastStatusExtra(BROADCAST_ERROR));

		setCurrentPlaylist(null);
		// With no current playlist, the save fails and writes no file.
		host.start(request(ACTION_SAVE, "nothing.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), lastStatusExtra(BROADCAST_ERROR));
		assertFalse(host.app.getFileStreamPath("nothing.json").exists());

		// The expand fails as well, since the current playlist is still null.
		host.start(expand());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastStatusExtra(BROADCAST_ERROR));
	}

	@Test
	public void afterCancelLoadAndExpandGiveNoResult() {
		// A saved file exists, so the load below would succeed if there were no cancel.
		host.start(request(ACTION_SAVE, "kept.json"));
		final Playlist before = getCurrentPlaylist();

		// One cancel affects both later requests: the load and then the expand.
		host.start(request(ACTION_CANCEL, null));
		host.start(request(ACTION_LOAD, "kept.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertTrue(host.received(BROADCAST_PLAYLIST_LOADED).isEmpty());

		host.start(expand());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertTrue(host.received(BROADCAST_PLAYLIST_EXPANDED).isEmpty());
		// The cancelled expand leaves the current playlist object unchanged.
		assertSame(before, getCurrentPlaylist());
	}

	@Test
	public void aCancelledExpanderBuildsNothing() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "");
		expander.cancel();

		// After cancel, build returns null even though tracks were added.
		assertNull(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"audio"}).build());
		// Cancelling does not make the expander inactive.
		assertTrue(expander.isActive());
	}

	@Test
	public void statusQueriesReadThePersistedStatus() {
		// Nothing has written a status yet, so readStatus gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());

		// Creating the service first places any status that its creation writes before the values
		// set below.
		host.service(Audioplayer_1606964778_82b22d6581_PlaylistManager.class);
		final android.content.SharedPreferences prefs = host.app.getSharedPreferences(
				"com.elvano.app.Audioplayer_1606964778_82b22d6581.PlaylistManager", 0);
		// The status is stored as the enum name under the key STATUS in that preferences file.
		// EXPANDING counts as expanding, as loading and as busy.
		prefs.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		assertTrue(isExpanding(host.app) && isLoading(host.app) && isBusy(host.app));

		// SAVING counts as busy only.
		prefs.edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
		assertTrue(isBusy(host.app));
		assertFalse(isLoading(host.app) || isExpanding(host.app));

		// LOADING counts as loading but not as busy.
		prefs.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		assertTrue(isLoading(host.app));
		assertFalse(isBusy(host.app));
	}
}
