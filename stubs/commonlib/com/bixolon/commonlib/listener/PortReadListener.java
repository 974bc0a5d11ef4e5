// Stand-in for the maker's common library: told of each chunk read from the printer.
package com.bixolon.commonlib.listener;

public interface PortReadListener {
	void portReadOccurred(PortReadEvent event);
}
