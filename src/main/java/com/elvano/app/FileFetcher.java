package com.elvano.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, telling a listener how far it has come.
 */
final class FileFetcher {

	interface ProgressListener {
		/**
		 * Called each time another interval of bytes has been written; true stops the download.
		 */
		boolean onProgress(long bytesSoFar);

		int getProgressInterval();

		/**
		 * The response's content length, or -1 when the server gives none.
		 */
		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Sends the Accept header when one is given; refuses an HTTP error status or a MIME type in
	 * unacceptableMimeTypes. A download that does not end, stopped or failed, leaves no file.
	 */
	static void download(final String url, final File toFile, final String acceptHeader,
			final Collection<String> unacceptableMimeTypes, final ProgressListener listener)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(connection.getContentLength());

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long bytesSoFar = 0;
				long nextReport = listener.getProgressInterval();
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesSoFar += count;
					if (bytesSoFar >= nextReport) {
						if (listener.onProgress(bytesSoFar)) {
							break;
						}
						nextReport = bytesSoFar + listener.getProgressInterval();
					}
				}
				complete = count == -1;
			} finally {
				out.close();
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
