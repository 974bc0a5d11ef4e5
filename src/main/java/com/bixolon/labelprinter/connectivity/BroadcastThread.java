package com.bixolon.labelprinter.connectivity;

import android.os.Handler;

import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;

import java.util.Set;

/** Searches the network for printers and posts message 12 with those found, or null for none. */
public class BroadcastThread extends Thread {
	/** Set to drop the result of a search that is no longer wanted. */
	public volatile boolean mStop = false;
	private final Handler mHandler;
	private final int mTimeout;

	public BroadcastThread(Handler handler, int timeout) {
		mHandler = handler;
		mTimeout = timeout;
	}

	@Override
	public void run() {
		BXLNetwork.setWifiSearchOption(mTimeout, 1.0F, (byte) 3);
		Set<?> printers = BXLNetwork.getNetworkPrinters();
		if (!mStop) mHandler.obtainMessage(12, printers.isEmpty() ? null : printers).sendToTarget();
	}
}
