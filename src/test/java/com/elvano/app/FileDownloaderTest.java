/*
 * Drives FileDownloader through Host against a local WebServer, then checks the local broadcasts
 * it sends and the files it leaves in the cache folder. Each test builds request intents with
 * download or cancel and hands them to Host, which runs the service's work and delivers the
 * broadcasts before it returns. The test then reads the recorded broadcasts by action. The cancel
 * test instead calls the service directly, so its download runs on the worker thread while the
 * server holds the body halfway.
 */
package com.elvano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private static final String PREFIX = "com.example.app.FileDownloader.broadcast.";
	private static final String EXTRA = "com.example.app.extra.";
	/**
	 * This is 3 MiB, or 3,145,728 bytes; the cancel test serves twice that.
	 */
	private static final int SIZE = 3 * 1024 * 1024;

	private Host host;
	private WebServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Only broadcasts of these five actions are recorded.
		host = new Host(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
		server = new WebServer();
		dir = host.app.getCacheDir();
	}

	@After
	public void tearDown() {
		// Services are destroyed before the server stops, and stopping the server also releases
		// any held response.
		host.stop();
		server.stop();
	}

	/**
	 * Every download carries timestamp 1000 and rejects text/html, which the cancel and error
	 * tests rely on.
	 */
	private Intent download(final String url, final File to) {
		return new Intent(host.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", to.getPath())
				.putExtra(EXTRA + "TIMESTAMP", 1000L)
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
	}

	private Intent cancel(final String url, final long timestamp) {
		return new Intent("com.example.app.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TIMESTAMP", timestamp);
	}

	@Test
	public void downloadsTheServedBytesWithProgress() throws Exception {
		final byte[] body = WebServer.audio(SIZE);
		final String url = server.serve("/audio/track.mp3", 200, "audio/mpeg", body, false);
		final File to = new File(dir, "track.mp3");

		host.start(download(url, to));

		assertEquals(url, host.received(PREFIX + "DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
		final Intent progress = host.received(PREFIX + "PROGRESS").get(0);
		// The first progress report must already count at least 2 MiB (2,097,152) of the 3,145,728
		// bytes.
		assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
		assertEquals(SIZE, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), host.received(PREFIX + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void aFolderNamesTheFileAfterTheUrlAndOverwriteFalseKeepsAFile() throws Exception {
		final String url = server.serve("/audio/named.mp3", 200, "audio/mpeg", WebServer.audio(100), false);

		// The destination is the folder itself, so the file takes the URL's last path segment,
		// named.mp3.
		host.start(download(url, dir));
		final File named = new File(dir, "named.mp3");
		assertEquals(named.getAbsolutePath(), host.received(PREFIX + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(100, named.length());

		// The 100 downloaded bytes are replaced with 3, so a new download would show in the file's
		// length.
		Files.write(named.toPath(), new byte[] {1, 2, 3});
		host.start(download(url, named).putExtra(EXTRA + "OVERWRITE", false));
		// The second request is reported as downloaded without a second DOWNLOADING broadcast, and
		// the 3-byte file stays.
		assertEquals(2, host.received(PREFIX + "DOWNLOADED").size());
		assertEquals(1, host.received(PREFIX + "DOWNLOADING").size());
		assertEquals(3, named.length());
	}

	@Test
	public void anUnacceptableTypeAnHttpErrorOrAMissingParameterEndsInError() {
		final String page = server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes(), false);
		final String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[1], false);

		// Errors arrive in start order: first the page, whose type matches the rejected text/html
		// despite its charset parameter, then the 404, then the request with no destination path.
		host.start(download(page, new File(dir, "page.mp3")));
		host.start(download(missing, new File(dir, "missing.mp3")));
		// TO_PATH is removed from a request that otherwise points at the 404 URL, and the error
		// expected is the invalid-parameters message.
		final Intent withoutPath = download(missing, dir);
		withoutPath.removeExtra(EXTRA + "TO_PATH");
		host.start(withoutPath);

		final java.util.List<Intent> errors = host.received(PREFIX + "ERROR");
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(host.app.getString(R.string.error_invalid_parameters), errors.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(new File(dir, "page.mp3").exists());
		assertFalse(new File(dir, "missing.mp3").exists());
		assertTrue(host.received(PREFIX + "DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
		// The response is held: the server sends the first 3,145,728 of 6,291,456 bytes and then
		// waits for release.
		final String url = server.serve("/audio/long.mp3", 200, "audio/mpeg", WebServer.audio(2 * SIZE), true);
		final File to = new File(dir, "long.mp3");
		final FileDownloader downloader = host.service(FileDownloader.class);
		// The worker looper's thread is joined below, so the test waits until the cancelled
		// download has ended.
		final Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");

		// This is called directly rather than through Host, so nothing idles the worker and the
		// download proceeds on that thread by itself; the startIds 1 and 2 are given by hand.
		downloader.onStartCommand(download(url, to), 0, 1);
		// Waits until the server has flushed the first half, so the cancel meets a running
		// download.
		assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
		// It uses the same URI and timestamp as the download, so the cancel matches.
		downloader.onStartCommand(cancel(url, 1000L), 0, 2);
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		// Android destroys a service that stopped itself; the download ends at its next report.
		host.stop();
		// Lets the server finish the body, so a download still reading is not left blocked on the
		// socket.
		server.release.countDown();
		worker.getThread().join(10000);
		// Delivers the broadcasts that the worker posted to the main thread before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(to.exists());
		assertFalse(host.received(PREFIX + "CANCELLED").isEmpty());
		assertTrue(host.received(PREFIX + "DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelForAnotherUriOrAnOlderRequestIsIgnored() {
		final String url = server.serve("/audio/short.mp3", 200, "audio/mpeg", WebServer.audio(10), false);
		host.start(download(url, new File(dir, "short.mp3")));

		// These differ first in URI, by an added query, and then in timestamp, 999 being older
		// than 1000, so neither cancel is answered.
		host.start(cancel(url + "?other", 1000L));
		host.start(cancel(url, 999L));
		assertTrue(host.received(PREFIX + "CANCELLED").isEmpty());

		// The matching cancel is answered with CANCELLED even though the short download has
		// already finished.
		host.start(cancel(url, 1000L));
		assertEquals(url, host.received(PREFIX + "CANCELLED").get(0).getStringExtra(EXTRA + "FROM_URI"));
	}
}
