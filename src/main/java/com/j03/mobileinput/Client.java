package com.j03.mobileinput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Holds one outgoing object stream. Writes go through send, which swallows I/O errors by closing
 * the connection.
 */
public class Client {

	private ObjectOutputStream output;
	private Socket connection;
	private String serverIP;
	public static int port;

	public Client(String host, int prt) {
		this.serverIP = host;
		// port is static, so constructing another Client replaces the port for every instance.
		Client.port = prt;
	}

	public void connectToServer() throws IOException {

		InetSocketAddress insa = new InetSocketAddress(serverIP, port);

		// 2 second connect timeout
		connection = new Socket();
		connection.connect(insa, 2000);
		connection.setTcpNoDelay(true);

		// output stream
		output = new ObjectOutputStream(connection.getOutputStream());
		// Flushing at once pushes the object-stream header, so the peer's ObjectInputStream
		// constructor does not wait for it.
		output.flush();
		// In absolute mode, the first packet after connecting is {ABSOLUTE, abx, aby}, sent before
		// any touch data.
		if (Global.absoluteMode == true)
		{
			send(new short[] {Global.ABSOLUTE, Global.abx, Global.aby});
		}
	}

	/** Send a single command packet; closes the connection on failure. */
	public void send(short[] msg) {
		try {
			output.writeObject(msg);
		} catch (IOException e) {
			// The exception does not reach the caller; the socket is simply closed.
			close();
		}
	}

	public void close() {
		try {
			output.flush();
			output.close();
			connection.close();
		} catch (Exception e) {

		}
	}

	public boolean isConnected() {
		// isConnected stays true after close, so a closed socket is checked for too.
		return connection.isConnected() && !connection.isClosed();
	}

}
