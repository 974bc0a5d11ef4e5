// Stand-in for the maker's common library: the search for network printers over UDP.
package com.bixolon.commonlib.connectivity.searcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends one datagram to the search port of the search address (the system property
 * printer.search.address, broadcast by default) and collects the answers until the timeout. A
 * printer answers with the TCP port that it prints on, as text.
 */
public class BXLNetwork {
	public static final int SEARCH_PORT = 9101;
	private static int timeout = 3000;
	private static float interval;
	private static byte count;

	/** Timeout in ms; the interval and count are kept as given. */
	public static void setWifiSearchOption(int searchTimeout, float searchInterval, byte searchCount) {
		timeout = searchTimeout;
		interval = searchInterval;
		count = searchCount;
	}

	/** The printers that answered, each at its address and TCP port; empty when none did or the search failed. */
	public static Set<InetSocketAddress> getNetworkPrinters() {
		Set<InetSocketAddress> printers = new HashSet<>();
		long end = System.currentTimeMillis() + timeout;
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			byte[] search = "SEARCH".getBytes();
			InetAddress address = InetAddress.getByName(System.getProperty("printer.search.address", "255.255.255.255"));
			socket.send(new DatagramPacket(search, search.length, address, SEARCH_PORT));
			byte[] buffer = new byte[64];
			for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout((int) left);
				socket.receive(answer);
				printers.add(new InetSocketAddress(answer.getAddress(),
						Integer.parseInt(new String(buffer, 0, answer.getLength()).trim())));
			}
		} catch (IOException | NumberFormatException ignored) {
			// the timeout, or a failed search
		}
		return printers;
	}
}
