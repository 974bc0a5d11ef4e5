package com.bixolon.labelprinter.connectivity;

import android.os.Handler;

import com.bixolon.commonlib.connectivity.NetworkService;

/** A TCP link to a printer. */
public class WiFiService extends LinkService {
	public WiFiService(Handler handler) {
		super(handler);
	}

	/** Drops what an earlier connect left. */
	public void start() {
		stop();
	}

	/** Timeout in ms, 0 for none. */
	public void connect(String host, int port, int timeout) {
		connect(new NetworkService(null), host, port, timeout, false);
	}
}
