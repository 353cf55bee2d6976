/*
 * Runs the accept loop of a PicoServer: each accepted socket gets its own daemon thread running
 * handleClient. activeRequests is raised under the server's lock before that thread starts and
 * lowered in finally, so it also drops when handleClient throws.
 */
package com.android.tcplugins.FileSystem;

import java.net.Socket;

/**
 * Accepts clients of a PicoServer until stop() closes its socket; each client is served by
 * handleClient on its own thread and counted in activeRequests meanwhile.
 */
class AcceptLoop implements Runnable {
	final PicoServer server;

	AcceptLoop(PicoServer server) {
		this.server = server;
	}

	public void run() {
		while (true) {
			final Socket client;
			try {
				client = server.serverSocket.accept();
			} catch (Throwable e) {
				return; // socket closed by stop()
			}
			// Counting here, before the thread starts, means activeRequests never misses a client
			// whose thread has not begun yet.
			synchronized (server) {
				server.activeRequests++;
			}
			Thread t = new Thread(() -> {
				try {
					server.handleClient(client);
				} finally {
					synchronized (server) {
						server.activeRequests--;
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}
}
