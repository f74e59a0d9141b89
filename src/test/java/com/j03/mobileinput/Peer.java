package com.j03.mobileinput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The PC side of a link in a test: collects each packet the app sends as a line such as "10003,0". */
class Peer {
	static final String END = "end of stream";
	final BlockingQueue<String> packets = new LinkedBlockingQueue<String>();
	ServerSocket server;
	Socket socket;

	/** Listens on a free loopback port and reads the app's object stream. */
	static Peer wifi() throws IOException {
		final Peer peer = new Peer();
		peer.server = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					peer.socket = peer.server.accept();
					ObjectInputStream in = new ObjectInputStream(peer.socket.getInputStream());
					while (true) {
						StringBuilder line = new StringBuilder();
						// For example, a short[] of {10003, 0} becomes "10003,0".
						for (short s : (short[]) in.readObject()) {
							line.append(line.length() > 0 ? "," : "").append(s);
						}
						peer.packets.add(line.toString());
					}
				} catch (Exception e) {
					peer.packets.add(END);
				}
			}
		}).start();
		return peer;
	}

	/** Connects to the app's USB server on port 9996, retrying until it listens, and reads its lines. */
	static Peer usb() {
		final Peer peer = new Peer();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Up to about 100 failed attempts 50 ms apart, some five seconds, before
					// giving up and queueing END.
					for (int tries = 0; peer.socket == null; tries++) {
						try {
							peer.socket = new Socket("127.0.0.1", 9996);
						} catch (IOException e) {
							if (tries > 100) throw e;
							Thread.sleep(50);
						}
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(peer.socket.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						peer.packets.add(line);
					}
				} catch (Exception e) {
				}
				peer.packets.add(END);
			}
		}).start();
		return peer;
	}

	int port() {
		// Only for a peer from wifi(); usb() leaves server null.
		return server.getLocalPort();
	}

	String next() throws InterruptedException {
		String packet = packets.poll(5, TimeUnit.SECONDS);
		// Five seconds with no packet returns "nothing", so an assertion fails with a readable
		// value instead of null.
		return packet == null ? "nothing" : packet;
	}

	/** The packets that arrive until none has come for a moment. */
	String drain() throws InterruptedException {
		StringBuilder all = new StringBuilder();
		// Stops after 200 ms without a packet and joins the rest with spaces.
		for (String p; (p = packets.poll(200, TimeUnit.MILLISECONDS)) != null;) {
			all.append(all.length() > 0 ? " " : "").append(p);
		}
		return all.toString();
	}

	void close() throws IOException {
		if (socket != null) socket.close();
		if (server != null) server.close();
	}
}
