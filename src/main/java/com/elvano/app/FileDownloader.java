/*
 * Downloads the file named in each queued intent on the IntentService worker thread and reports
 * each stage through local broadcasts: DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each carrying the request's own extras. onStartCommand runs on the main thread and can
 * flag the running download as cancelled before its queued intent ever reaches onHandleIntent. The
 * volatile fields cancelled, fromUri and timestamp are shared between these two threads, and the
 * cancel flag is also pushed into the current ProgressReporter, which hands it back to FileFetcher
 * through the return value of onProgress. The download method resolves the target file, holds a
 * WiFi lock during the transfer and passes the streaming itself to FileFetcher.
 */
package com.elvano.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class that downloads files in an IntentService. An asynchronous broadcast Intent is returned.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set by onDestroy or by a matching CANCEL and never reset, so any later download in this
	 * service instance is also reported as cancelled once it returns.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the URI and timestamp of the request now being handled. They are written on the worker
	 * thread and read on the main thread in onStartCommand.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcaster;
	/**
	 * A new reporter is made for each download. Both cancel paths set its flag so that the fetch
	 * in progress sees the cancel.
	 */
	volatile ProgressReporter reporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (reporter != null)
			reporter.cancelled = true;
		super.onDestroy();
	}

	// Handles CANCEL intents as soon as they are delivered
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.example.app.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
					long lastTimestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0);
					// A CANCEL with no timestamp matches, as does one that arrives before any
					// timestamped request has run. Otherwise the CANCEL must not be older than the
					// current request: a cancel stamped 100 is ignored while the current request
					// is stamped 200.
					boolean currentIntent = lastTimestamp == 0 || timestamp == 0 || lastTimestamp >= timestamp;
					// A CANCEL without FROM_URI stops whatever is running. One that has FROM_URI
					// must name a non-empty URI equal to the one now downloading.
					if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && currentIntent)) {
						cancelled = true;
						if (reporter != null)
							reporter.cancelled = true;
						sendCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Passing the intent on also queues it, which is why onHandleIntent returns at once on
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	// This method gets called for each Intent in the processing queue
	@Override
	protected void onHandleIntent(final Intent request) {
		// A CANCEL was acted on in onStartCommand; it is queued only so that the service stops in turn.
		if ("com.example.app.FileDownloader.action.CANCEL".equals(request.getAction()))
			return;
		fromUri = request.getStringExtra("com.example.app.extra.FROM_URI");
		// Stored before the fetch starts so that a CANCEL arriving meanwhile can be compared
		// against this request.
		timestamp = request.getLongExtra("com.example.app.extra.TIMESTAMP", 0);
		String toPath = request.getStringExtra("com.example.app.extra.TO_PATH");
		String acceptHeader = request.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the caller passes
		// false.
		boolean overwrite = request.getBooleanExtra("com.example.app.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), request);
			return;
		}
		File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, request);
		// Checked after download returns, so a cancel during the fetch gives CANCELLED instead of
		// DOWNLOADED even when a file was returned.
		if (cancelled) {
			sendCancelled(fromUri, request);
			return;
		}
		// A null result means download has already broadcast ERROR.
		if (toFile != null)
			sendFinished(fromUri, toFile, request);
	}

	private File download(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		// For a directory target, a name is guessed from the URL, so a directory /sdcard/x with a
		// URL ending in a.pdf becomes /sdcard/x/a.pdf.
		if (toFile.isDirectory()) {
			// name the file after the source URL
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// if the file exists and overwrite is disabled, return a reference to the cached file.
		if (!overwrite && toFile.exists()) {
			// This early return skips the DOWNLOADING and PROGRESS broadcasts, but onHandleIntent
			// still sends DOWNLOADED for the existing file.
			return toFile;
		}
		// acquire a WiFi lock to prevent WiFi from going to sleep while downloading
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// The lock is not reference-counted, so the single release in finally frees it.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException ignored) {
					// If acquire is unsupported, the download goes on without the lock.
					ignored.printStackTrace();
				}
			}
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				downloadingIntent.putExtras(intent.getExtras());
			downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.example.app.extra.TO_PATH", toFile.getAbsolutePath());
			broadcaster.sendBroadcast(downloadingIntent);
			reporter = new ProgressReporter(fromUri, new Intent(intent));
			// This call blocks until the fetch ends. An IOException becomes an ERROR broadcast and
			// a null return.
			FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
			return toFile;
		} catch (final IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), intent);
		} finally {
			// The finally block releases the lock on every exit from the try.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return null;
	}

	private void sendCancelled(final String fromUri, final Intent intent) {
		// Construct an intent that will be broadcast locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
		broadcaster.sendBroadcast(broadcast);
	}

	private void sendError(final String fromUri, final String message, final Intent intent) {
		// Construct an intent that will be broadcast locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(broadcast);
	}

	private void sendFinished(final String fromUri, final File toFile, final Intent intent) {
		// Construct an intent that will be broadcast locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.example.app.extra.TO_PATH", toFile.getAbsolutePath());
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Turns FileFetcher's progress callbacks into PROGRESS broadcasts and returns the cancel flag
	 * through onProgress.
	 */
	final class ProgressReporter implements FileFetcher.ProgressListener {
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		ProgressReporter(final String url, final Intent intent) {
			fromUri = url;
			originalIntent = intent;
		}

		@Override
		public final boolean onProgress(final long bytesSoFar) {
			// No PROGRESS is sent once the reporter is cancelled, and the true result reports the
			// cancel.
			if (!cancelled)
				sendProgress(fromUri, bytesSoFar, totalBytes, originalIntent);
			return cancelled;
		}

		// report in 5% increments or 2mb, whichever is larger
		@Override
		public final int getProgressInterval() {
			// For 100,000,000 total bytes, 5% is 5,000,000, which is used; for 10,000,000 bytes,
			// 5% is only 500,000, so the floor of 2,097,152 is used.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(final long fileSize) {
			// Until this is called, totalBytes stays 0, so PROGRESS reports a total of 0 and the
			// interval is 2,097,152.
			totalBytes = fileSize;
		}

	}

	private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
		// Construct an intent that will be broadcast locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.example.app.extra.PROGRESS_BYTES", progressBytes);
		broadcast.putExtra("com.example.app.extra.TOTAL_BYTES", totalBytes);
		broadcaster.sendBroadcast(broadcast);
	}
}
