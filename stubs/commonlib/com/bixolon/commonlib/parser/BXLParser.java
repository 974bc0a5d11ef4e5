// Stand-in for the maker's common library: the reply parser's settings, kept as given.
package com.bixolon.commonlib.parser;

public class BXLParser {
	private final int type;
	private boolean asbMode;

	public BXLParser(int type) {
		this.type = type;
	}

	public void SetAsbMode(boolean enable) {
		asbMode = enable;
	}
}
