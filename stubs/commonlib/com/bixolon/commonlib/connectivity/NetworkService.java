// Stand-in for the maker's common library: a TCP link to the printer.
package com.bixolon.commonlib.connectivity;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkService extends ConnectivityManager {
	public NetworkService(Context context) {
		super(context);
	}

	/** Timeout in ms, 0 for none. */
	@Override
	public int connect(String address, int port, int timeout, boolean secure) {
		Socket socket = new Socket();
		opening(socket);
		try {
			socket.connect(new InetSocketAddress(address, port), timeout);
			return opened(socket.getInputStream(), socket.getOutputStream());
		} catch (IOException | RuntimeException e) {
			return failed();
		}
	}
}
