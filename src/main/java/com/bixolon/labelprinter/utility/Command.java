package com.bixolon.labelprinter.utility;

public class Command {
	/** Ends every command line sent to the printer. */
	public static final String TERMINATER = "\r\n";
}
