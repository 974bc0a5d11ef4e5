package com.bixolon.labelprinter.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;

/**
 * What the services of this package share: one link to the printer, connected off the caller's
 * thread, and the messages that PrinterHandler reads (1 state, 2 read, 3 written, 5 toast).
 */
abstract class LinkService implements PortReadListener {
	private final Handler mHandler;
	private int mState = 0;
	private com.bixolon.commonlib.connectivity.ConnectivityManager mLink;

	LinkService(Handler handler) {
		mHandler = handler;
	}

	/** 0 none, 1 connecting, 2 connected. */
	public synchronized int getState() {
		return mState;
	}

	private void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	/** Connects the link on a thread of its own, in place of the link or the connect under way. */
	synchronized void connect(final com.bixolon.commonlib.connectivity.ConnectivityManager link,
			final String address, final int port, final int timeout, final boolean secure) {
		if (mLink != null) mLink.disconnect();
		mLink = link;
		link.addPortReadListener(this);
		setState(1);
		new Thread(() -> {
			int rtn = link.connect(address, port, timeout, secure);
			synchronized (LinkService.this) {
				if (link != mLink) link.disconnect();
				else if (rtn == 0) setState(2);
				else lost("Unable to connect device");
			}
		}).start();
	}

	public synchronized void write(byte[] data) {
		if (mState != 2) return;
		if (mLink.write(data) == 0) mHandler.obtainMessage(3, data).sendToTarget();
		else lost("Device connection was lost");
	}

	public synchronized void stop() {
		if (mLink != null) mLink.disconnect();
		mLink = null;
		if (mState != 0) setState(0);
	}

	@Override
	public void portReadOccurred(PortReadEvent event) {
		read((byte[]) event.getObject());
	}

	void read(byte[] data) {
		mHandler.obtainMessage(2, data).sendToTarget();
	}

	private void lost(String toast) {
		mLink.disconnect();
		mLink = null;
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", toast);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(0);
	}
}
