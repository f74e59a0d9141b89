/*
 * Accepts a single TCP connection on port 9996 on a background thread and keeps an auto-flushing
 * writer for it in Global.socketOut. Once a client is held, it marks the link connected, updates
 * the settings screen, sends the absolute-mode frame if enabled, and opens MainActivity. send and
 * sendAbsolute write comma-separated shorts as text lines through that shared writer, so they need
 * a connection first.
 */
package com.j03.mobileinput;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class USBServer extends Activity {

	public static ServerSocket server = null;
	public static Socket usbclient = null;

	public Thread usbThread;

	public void start() {
		usbThread = new Thread(initializeConnection);
		usbThread.start();
	}

	private Runnable initializeConnection = new Runnable() {
		public void run() {
			try {
				server = new ServerSocket(9996);
				// Blocks this thread until a client connects; the listener is closed in finally,
				// so only one client is accepted per start.
				usbclient = server.accept();
				Global.socketOut = new PrintWriter(usbclient.getOutputStream(), true);
			} catch (SocketTimeoutException e) { 
			} catch (IOException e) {
			} finally {
				try {
					if (server != null)
						server.close();
				} catch (IOException e) {
				}
			}
			// Errors above are swallowed, so this check decides whether the connected-state UI
			// steps run.
			if (usbclient != null) {
				Global.usbconnected = true;
				SettingsActivity.unlockOrientation(SettingsActivity.prefContext);
				SettingsActivity.usbProgress.dismiss();

				if (Global.absoluteMode) {
					sendAbsolute(new short[] {Global.ABSOLUTE, Global.abx, Global.aby});
				}
				
				Global.mainIntent = new Intent(SettingsActivity.prefContext, MainActivity.class);
				SettingsActivity.prefContext.startActivity(Global.mainIntent);
			}
		}
	};

	/**
	 * SEND 
	 * 
	 * @param move values for serialization and send
	 */
	public void send(short move[]) {
		// Only the first two elements are sent, e.g. {3, -2} becomes the line "3,-2".
		Global.socketOut.println(Short.toString(move[0]) + "," + Short.toString(move[1]));
	}

	public void sendAbsolute(short move[]) {
		// Three values become one line, e.g. {type, x, y} gives "type,x,y".
		Global.socketOut.println(Short.toString(move[0]) + "," + Short.toString(move[1]) + "," + Short.toString(move[2]));
	}

	public void close() {
		try {
			server.close();
			// Closing the client ends the link; clearing it means a later run reaches the UI
			// steps only after a fresh accept.
			if (usbclient != null)
				usbclient.close();
			usbclient = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
