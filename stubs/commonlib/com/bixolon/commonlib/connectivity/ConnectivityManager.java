// Stand-in for the maker's common library, which no registry serves: the base of its printer links.
package com.bixolon.commonlib.connectivity;

import android.content.Context;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.parser.BXLParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A link to one printer. Stream links read on a thread of their own; each chunk read goes to every listener. */
public abstract class ConnectivityManager {
	protected final Context context;
	private final List<PortReadListener> listeners = new CopyOnWriteArrayList<>();
	private BXLParser parser;
	private volatile int state;
	private volatile Closeable link;
	private OutputStream out;

	protected ConnectivityManager(Context context) {
		this.context = context;
	}

	/** Opens the link, blocking until it is open or has failed; 0 when connected. */
	public abstract int connect(String address, int port, int timeout, boolean secure);

	/** 2 connected, 0 not. */
	public int getConnectionState() {
		return state;
	}

	public void disconnect() {
		state = 0;
		try {
			if (link != null) link.close();
		} catch (IOException ignored) {
		}
	}

	public int write(byte[] data) {
		try {
			out.write(data);
			out.flush();
			return 0;
		} catch (IOException | RuntimeException e) {
			disconnect();
			return -1;
		}
	}

	public int write(String data) {
		return write(data.getBytes());
	}

	public void setBxlParserEnable(BXLParser parser) {
		this.parser = parser;
	}

	public void addPortReadListener(PortReadListener listener) {
		listeners.add(listener);
	}

	/** Set before a blocking open, so that disconnect also gives up a connect under way. */
	protected void opening(Closeable link) {
		this.link = link;
	}

	/** Marks the link connected; with an input, reads it in the background until it ends. */
	protected int opened(final InputStream in, OutputStream out) {
		this.out = out;
		state = 2;
		if (in != null) new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				for (int n; (n = in.read(buffer)) >= 0; ) if (n > 0) read(Arrays.copyOf(buffer, n));
			} catch (IOException ignored) {
			}
			closed();
		}).start();
		return 0;
	}

	/** The printer ended the link. */
	protected void closed() {
		state = 0;
	}

	/** Gives up a failed connect. */
	protected int failed() {
		disconnect();
		return -1;
	}

	protected void read(byte[] data) {
		for (PortReadListener listener : listeners) listener.portReadOccurred(new PortReadEvent(data));
	}
}
