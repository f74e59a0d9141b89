/*
 * Works out the subnet broadcast address from the WiFi DHCP address and netmask, sends one
 * "search" datagram there on Global.port, and returns the address of whoever replies first within
 * 900 ms, or Global.defaultIp on any exception. SettingsActivity.prefContext must already be set,
 * since the WifiManager comes from it.
 */
package com.j03.mobileinput;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Finds the PC on the WiFi network: one broadcast datagram on Global.port, and the address of the
 * host that answers it.
 */
public class UDP {

	public String search() {
		DatagramSocket socket = null;
		try {
			WifiManager wifi = (WifiManager) SettingsActivity.prefContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			// The DHCP ints are little-endian: the first byte of the address is the lowest.
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) (broadcast >> (k * 8));
			}

			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// Connect waits for the search, so this bounds how long a missing answer holds it up.
			socket.setSoTimeout(900);
			byte[] data = "search".getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(quads), Global.port));

			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			socket.receive(reply);
			return reply.getAddress().getHostAddress();
		} catch (Exception e) {
			// No answer or no network: the caller keeps the address it had.
			return Global.defaultIp;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
