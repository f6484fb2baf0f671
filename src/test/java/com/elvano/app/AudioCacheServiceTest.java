/*
 * Robolectric tests of AudioCacheService and the services around it, driven through a Host helper
 * that starts or delivers intents and keeps the broadcasts it receives, with a local WebServer
 * serving the audio. Each test sends action intents, then checks the broadcasts, the service's
 * cache queries, files on disk and notifications. setUp mounts external storage, since a read-only
 * mount makes startDownload refuse. Tests that save and reload caches reset AudioCacheService's
 * static registry with putCache(name, null), so a later read must come from the file rather than
 * the map still held in memory.
 */
package com.elvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.example.app.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.app.extra.";

	private Host host;
	private WebServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The Host is given each broadcast action the tests read back through received.
		host = new Host(PREFIX + "STATUS_CHANGE", PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE", PREFIX + "DELETED",
				PREFIX + "LOADED", PREFIX + "SAVED", PREFIX + "ERROR");
		server = new WebServer();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		host.stop();
		server.stop();
	}

	private Intent command(final String action, final String extra, final String value) {
		// Builds an intent aimed at AudioCacheService with the action name appended to the
		// AudioCache action prefix and one string extra; for example, command("DOWNLOAD",
		// "FROM_URI", url) names the URL to fetch, and that URL is also the cache key.
		return new Intent("com.example.app.AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value);
	}

	private String downloaded(final String name, final int length) {
		// Passes false for the flag that the first test sets to true before it counts down
		// server.release; the returned URL is the key the test then queries.
		final String url = server.serve("/audio/" + name, 200, "audio/mpeg", WebServer.audio(length), false);
		host.start(command("DOWNLOAD", "FROM_URI", url));
		return url;
	}

	private List<String> statuses() {
		final List<String> result = new ArrayList<String>();
		// The STATUS extras in the order they were received, so a test can compare the whole
		// sequence.
		for (final Intent intent : host.received(PREFIX + "STATUS_CHANGE")) {
			result.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return result;
	}

	@Test
	public void downloadCachesTheFileWithProgressAndAutoplay() throws Exception {
		// Six MiB, so progress can be read part way through; the notification's maximum must then
		// equal the body length, 6 * 1024 * 1024 = 6291456 bytes.
		final byte[] body = WebServer.audio(6 * 1024 * 1024);
		final String url = server.serve("/audio/song.mp3", 200, "audio/mpeg", body, true);
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

		host.deliver(command("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The DOWNLOAD command starts a further service, which is delivered here by hand.
		host.deliver(shadowOf(host.app).getNextStartedService());
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.await(() -> progressOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)) > 0);
		final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// createFileName puts the URL hash in hex and an underscore before the guessed name, so
		// the greedy pattern strips everything up to the last underscore and leaves "song.mp3".
		assertEquals("song.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replaceFirst(".*_", ""));
		// Only after this does the download finish, which is why the progress could be read first.
		server.release.countDown();
		host.run();

		// One status per step, QUEUED then DOWNLOADING then DOWNLOADED, with no repeats.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertTrue(service.isFileCached(url));
		final String path = service.getFilePath(url);
		assertEquals(path, host.received(PREFIX + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(Arrays.equals(body, Files.readAllBytes(new File(path).toPath())));
		// The autoplay PendingIntent fires once the file is cached.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// A second request for a cached URL answers ALREADY_IN_CACHE with the same path and
		// neither downloads again nor shows a notification.
		host.start(command("DOWNLOAD", "FROM_URI", url));
		assertEquals(path, host.received(PREFIX + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, host.received(PREFIX + "DOWNLOADED").size());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	private static int progressOf(final Notification notification) {
		return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
	}

	@Test
	public void aFailedOrUnwritableDownloadCachesNothing() {
		final String url = server.serve("/audio/gone.mp3", 404, "audio/mpeg", new byte[1], false);
		host.start(command("DOWNLOAD", "FROM_URI", url));

		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
		// The service passes on FileFetcher's "HTTP 404 ..." message as ERROR_MESSAGE.
		assertTrue(host.received(PREFIX + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(service.isFileCached(url));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// The "?again" suffix makes a new key; with storage read-only, startDownload returns false
		// and starts no service.
		assertFalse(service.startDownload(url + "?again", false, false, null));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		final String url = downloaded("old.mp3", 10);
		final File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		// A key the cache lacks gets no DELETED broadcast.
		host.start(command("DELETE", "FROM_URI", url + "?unknown"));
		assertTrue(host.received(PREFIX + "DELETED").isEmpty());

		host.start(command("DELETE", "FROM_URI", url));
		assertFalse(file.exists());
		assertFalse(service.isFileCached(url));
		assertEquals(file.getPath(), host.received(PREFIX + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

		// A delete that ends after the service is destroyed still reports.
		final String last = downloaded("last.mp3", 10);
		host.deliver(command("DELETE", "FROM_URI", last));
		// The delete completes on the main looper after stop, and the count of 2 includes the
		// earlier delete.
		host.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, host.received(PREFIX + "DELETED").size());
	}

	@Test
	public void theCacheIsSavedAndLoadedBackWhole() {
		service.setCurrentFile("songs", true);
		host.run();
		// No "songs" file exists yet, so this switch yields a single ERROR broadcast.
		assertEquals(1, host.received(PREFIX + "ERROR").size());

		final String url = downloaded("kept.mp3", 10);
		final String path = service.getFilePath(url);
		// An empty FILENAME saves the current cache, which the SAVED broadcast names as "songs".
		host.start(command("SAVE_CACHE", "FILENAME", ""));
		assertEquals("songs", host.received(PREFIX + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

		host.stop();
		// Clearing the registry entry forces the reload to read the file written above.
		AudioCacheService.putCache("songs", null);
		host = new Host(PREFIX + "LOADED");
		service = host.service(AudioCacheService.class);
		// A load of a file that is not yet the current one leaves it free to load again.
		host.start(command("LOAD_CACHE", "FILENAME", "songs"));
		service.setCurrentFile("songs", false);
		host.start(command("LOAD_CACHE", "FILENAME", "songs"));

		assertEquals("songs", host.received(PREFIX + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isFileCached(url));
		assertEquals(path, service.getFilePath(url));
		// The reloaded item keeps its path and status, since write stores fileName, cached,
		// progress and status for each key and read restores them all.
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
	}

	@Test
	public void aMergeAndDeleteLoadFoldsTheFileIntoTheCurrentCache() {
		final AudioCacheMap other = new AudioCacheMap(8, null);
		other.setFileName("http://127.0.0.1/other.mp3", "other.mp3");
		other.setCached("http://127.0.0.1/other.mp3", true);
		// Saved through AudioCacheSaver under "other" and then dropped from the registry, so only
		// the file holds this map.
		AudioCacheService.putCache("other", other);
		host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "other"));
		AudioCacheService.putCache("other", null);
		final String url = downloaded("current.mp3", 10);

		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertEquals("other", host.received(PREFIX + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		// After the merge both the loaded key and the earlier download are cached, and the file
		// and its registry entry are gone.
		assertTrue(service.isFileCached("http://127.0.0.1/other.mp3"));
		assertTrue(service.isFileCached(url));
		assertFalse(host.app.getFileStreamPath("other").exists());
		assertNull(AudioCacheService.getCache("other"));
	}

	@Test
	public void aDownloadForAnotherCacheIsWrittenToThatCachesFile() {
		service.setCurrentFile("first", false);
		final String url = server.serve("/audio/later.mp3", 200, "audio/mpeg", WebServer.audio(10), false);
		host.deliver(command("DOWNLOAD", "FROM_URI", url));
		// The current file changes after the download is queued but before it runs, so the result
		// belongs to "first", not to the current cache.
		service.setCurrentFile("second", false);
		host.run();

		assertEquals(url, host.received(PREFIX + "DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.isFileLoaded(url));

		AudioCacheService.putCache("first", null);
		// Reloading "first" from its file shows the download was recorded there.
		service.setCurrentFile("first", true);
		host.run();
		assertTrue(service.isFileCached(url));
		assertTrue(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void aBoundClientReadsItemsAndHearsStatusChanges() {
		// onBind hands back a LocalBinder; the cast is unchecked because of its type parameter.
		@SuppressWarnings("unchecked")
		final AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(
				new Intent(host.app, AudioCacheService.class))).getService();
		final List<String> heard = new ArrayList<String>();
		bound.setStatusListener((key, status) -> heard.add(key + " " + status));

		// One call sets progress to 40 and fires the listener once; the item now exists but is not
		// marked cached.
		bound.setFileProgressStatus("http://127.0.0.1/a.mp3", 40, CacheItem.Status.DOWNLOADING);

		assertEquals(Arrays.asList("http://127.0.0.1/a.mp3 DOWNLOADING"), heard);
		assertEquals(40, bound.getCacheItem("http://127.0.0.1/a.mp3").progress);
		assertTrue(bound.isFileLoaded("http://127.0.0.1/a.mp3"));
		assertFalse(bound.isFileCached("http://127.0.0.1/a.mp3"));
	}

	@Test
	public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		// With a capacity of 2, a third key evicts the least recently used one.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		final File dir = new File(map.getDirectory());
		dir.mkdirs();
		for (final String key : new String[] {"a", "b"}) {
			map.setFileName(key, key + ".mp3");
			Files.write(new File(dir, key + ".mp3").toPath(), new byte[1]);
		}
		// Reading "a" moves it to the recent end, which leaves "b" the eldest; adding "c" makes
		// the size 3, which is over 2, so "b" and b.mp3 are removed and the listener hears "b
		// true".
		map.getItem("a");
		map.setFileName("c", "c.mp3");

		assertEquals(Arrays.asList("b true"), deleted);
		assertFalse(new File(dir, "b.mp3").exists());
		assertFalse(map.hasItem("b"));
		assertTrue(map.hasItem("a") && map.hasItem("c"));
		assertNotNull(map.getItem("a"));
	}
}
