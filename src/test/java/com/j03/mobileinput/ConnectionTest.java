/*
 * Robolectric tests that drive the Connect preference end to end against a Peer standing in for
 * the PC: typed-IP WiFi connects, failures and their summaries, the broadcast search filling in
 * the IP, and the USB server with its wait dialog and cancel. Each test checks the packets the
 * peer reads, the started intent and the Global state left behind.
 */
package com.j03.mobileinput;

import static com.j03.mobileinput.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void wifiConnectsToTheTypedAddressAndOpensTheTouchpad() throws Exception {
		Peer peer = Peer.wifi();
		wifiTouchpad(peer, true);
		// In absolute mode the first packet on a new connection is 10010 with Global.abx and
		// Global.aby.
		assertEquals("10010," + Global.abx + "," + Global.aby, peer.next());
		SettingsActivity settings = (SettingsActivity) SettingsActivity.prefContext;
		assertEquals("Connects to specified server", settings.findPreference(key(R.string.connectKey)).getSummary());
		peer.close();
	}

	@Test
	public void wifiFailuresShowFailedToConnectAndWifiOffOnlyWarns() throws Exception {
		// Binding to port 0 and closing at once yields a port with no listener, so the connect is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		prefs().edit().putBoolean(key(R.string.autoIp), false).putString(key(R.string.ipKey), "127.0.0.1")
				.putString(key(R.string.portKey), String.valueOf(closed.getLocalPort())).commit();
		final SettingsActivity settings = settings();
		click(settings, R.string.connectKey);
		// WiFi has not been marked connected yet, so the click only shows a toast and starts
		// nothing.
		assertEquals("No WiFi connection detected", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		wifi(true);
		Callable<Boolean> failed = () -> "Failed to connect".equals(settings.findPreference(key(R.string.connectKey)).getSummary());
		click(settings, R.string.connectKey);
		assertTrue(await(failed));
		// a port that is no number fails the same way
		((EditTextPreference) settings.findPreference(key(R.string.portKey))).setText("");
		click(settings, R.string.connectKey);
		assertTrue(await(failed));
		// a PC whose backlog is full leaves the connect waiting for its timeout, but not the screen
		ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket[] queued = { new Socket("127.0.0.1", busy.getLocalPort()), new Socket("127.0.0.1", busy.getLocalPort()) };
		((EditTextPreference) settings.findPreference(key(R.string.portKey))).setText(String.valueOf(busy.getLocalPort()));
		long start = System.nanoTime();
		click(settings, R.string.connectKey);
		// The click returns in under a second, so the connect does not block the main thread.
		assertTrue(System.nanoTime() - start < 1000000000L);
		assertTrue(await(failed));
		assertNull(shadowOf(settings).getNextStartedActivity());
		queued[0].close();
		queued[1].close();
		busy.close();
	}

	@Test
	public void autoIpFindsThePcByBroadcast() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, little-endian
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf(context().getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
		// Stands in for the PC: it answers the first datagram with one byte, and UDP.search uses
		// only the reply's sender address.
		final DatagramSocket answer = new DatagramSocket(Global.port);
		new Thread(new Runnable() {
			public void run() {
				try {
					DatagramPacket ask = new DatagramPacket(new byte[64], 64);
					answer.receive(ask);
					answer.send(new DatagramPacket(new byte[] { 1 }, 1, ask.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		}).start();
		Peer peer = Peer.wifi();
		wifi(true);
		prefs().edit().putBoolean(key(R.string.autoIp), true).putString(key(R.string.portKey), String.valueOf(peer.port())).commit();
		Global.defaultIp = "127.0.0.2";
		SettingsActivity settings = settings();
		click(settings, R.string.connectKey);
		answer.close();
		assertEquals("127.0.0.1", prefs().getString(key(R.string.ipKey), null));
		assertEquals("127.0.0.1", settings.findPreference(key(R.string.ipKey)).getSummary());
		assertEquals(MainActivity.class.getName(), started(settings).getComponent().getClassName());
		// Once the search succeeds, the app turns autoIp off, both in Global and in the stored
		// preference.
		assertTrue(await(() -> !Global.autoIp));
		assertFalse(prefs().getBoolean(key(R.string.autoIp), true));
		Global.sendCommand(Global.FINGER_TAP);
		// A FINGER_TAP command reaches the peer as 10004,0.
		assertEquals("10004,0", peer.next());
		peer.close();
	}

	@Test
	public void usbServerWaitsForThePcThenOpensTheTouchpad() throws Exception {
		plugged(BatteryManager.BATTERY_PLUGGED_USB);
		prefs().edit().putString(key(R.string.posModeKey), "Absolute").commit();
		SettingsActivity settings = settings();
		click(settings, R.string.connectKey);
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals("Waiting for PC...", shadowOf(waiting).getMessage());

		// Started after the click, so Peer.usb's retry loop covers the server coming up.
		Peer peer = Peer.usb();
		MainActivity touchpad = Robolectric.buildActivity(MainActivity.class, started(settings)).setup().get();
		assertFalse(waiting.isShowing());
		assertEquals("10010," + Global.abx + "," + Global.aby, peer.next());
		shadowOf(touchpad).clickMenuItem(R.id.action_close);
		// Closing sends 10002 and then ends the stream.
		assertEquals("10002,0", peer.next());
		assertEquals(Peer.END, peer.next());
		assertTrue(touchpad.isFinishing());
		peer.close();
	}

	@Test
	public void cancellingTheWaitClosesTheServer() throws Exception {
		plugged(BatteryManager.BATTERY_PLUGGED_USB);
		SettingsActivity settings = settings();
		// Cleared so the loop below waits until the server thread has set it again.
		USBServer.server = null;
		click(settings, R.string.connectKey);
		for (int i = 0; i < 100 && USBServer.server == null; i++) {
			Thread.sleep(20);
		}
		Dialog waiting = ShadowDialog.getLatestDialog();
		waiting.cancel();
		ShadowLooper.idleMainLooper();
		assertNull(Global.usbServer);
		// the listening socket is released once the accepting thread wakes from its close
		for (int tries = 0;; tries++) {
			try {
				new ServerSocket(9996).close();
				break;
			} catch (java.net.BindException e) {
				if (tries == 20) throw e;
				Thread.sleep(50);
			}
		}
		// Gives a late accept the chance to start MainActivity before asserting that none was
		// started.
		Thread.sleep(100);
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void closingTheWifiTouchpadSendsTheClosePacket() throws Exception {
		Peer peer = Peer.wifi();
		MainActivity touchpad = wifiTouchpad(peer, false);
		shadowOf(touchpad).clickMenuItem(R.id.action_close);
		// Relative mode sends no 10010 first, so the close packet is the first one read.
		assertEquals("10002,0", peer.next());
		assertEquals(Peer.END, peer.next());
		assertTrue(touchpad.isFinishing());
		peer.close();
	}
}
