package com.elvano.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JDK's HTTP server on 127.0.0.1, serving the tests' files. */
final class WebServer {

	private final HttpServer server;
	/** Counted down once a held response has sent its first half. */
	final CountDownLatch halfSent = new CountDownLatch(1);
	/** Lets a held response send its second half. */
	final CountDownLatch release = new CountDownLatch(1);

	WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves the body at the path with the status and type; a held one waits for release halfway. */
	String serve(final String path, final int status, final String type, final byte[] body, final boolean held) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(status, body.length);
				final OutputStream out = exchange.getResponseBody();
				try {
					final int half = held ? body.length / 2 : body.length;
					out.write(body, 0, half);
					out.flush();
					halfSent.countDown();
					if (held) {
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(body, half, body.length - half);
				} catch (final InterruptedException | IOException e) {
					// the client went away
				} finally {
					exchange.close();
				}
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static byte[] audio(final int length) {
		final byte[] body = new byte[length];
		for (int i = 0; i < length; i++) {
			body[i] = (byte) (i * 31);
		}
		return body;
	}

	void stop() {
		release.countDown();
		server.stop(0);
	}
}
