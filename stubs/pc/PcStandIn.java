/*
 * Stand-in for the PC program that the app talks to: where the real one moves the PC's pointer,
 * this one prints each packet that arrives, one line a packet ("10003,0").
 *
 *   java stubs/pc/PcStandIn.java [port]   WiFi: answers the app's UDP search and takes its TCP
 *                                         connections on the port (9997 unless given)
 *   java stubs/pc/PcStandIn.java usb      USB: reads the app's lines from 127.0.0.1:9996, where
 *                                         the phone's port appears after `adb forward tcp:9996 tcp:9996`
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class PcStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("usb")) {
			try (Socket phone = new Socket("127.0.0.1", 9996)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					System.out.println(line);
				}
			}
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9997;
		Thread answer = new Thread(() -> answerSearches(port));
		answer.setDaemon(true);
		answer.start();
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("waiting on port " + port);
			while (true) {
				try (Socket phone = server.accept()) {
					System.out.println("connected: " + phone.getInetAddress().getHostAddress());
					readPackets(new ObjectInputStream(phone.getInputStream()));
				}
				System.out.println("closed");
			}
		}
	}

	/** Replies to each datagram on the port, so that the app's search finds this machine. */
	static void answerSearches(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			byte[] reply = "here".getBytes();
			while (true) {
				DatagramPacket ask = new DatagramPacket(new byte[256], 256);
				socket.receive(ask);
				socket.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
			}
		} catch (Exception e) {
			System.out.println("UDP search not answered: " + e);
		}
	}

	/** Prints each short[] packet until the close packet {10002,0} or the end of the stream. */
	static void readPackets(ObjectInputStream in) throws Exception {
		try {
			while (true) {
				short[] packet = (short[]) in.readObject();
				StringBuilder line = new StringBuilder();
				for (short value : packet) {
					line.append(line.length() > 0 ? "," : "").append(value);
				}
				System.out.println(line);
				if (packet[0] == 10002) {
					return;
				}
			}
		} catch (EOFException e) {
		}
	}
}
