// Stand-in for the maker's common library: one chunk read from the printer.
package com.bixolon.commonlib.listener;

public class PortReadEvent {
	private final byte[] data;

	public PortReadEvent(byte[] data) {
		this.data = data;
	}

	/** The bytes read. */
	public Object getObject() {
		return data;
	}
}
