package com.bixolon.labelprinter;

public class BixolonLabelPrinter {
	/** Set by a successful connect, so that PrinterHandler takes the next model line as the connect check. */
	public static boolean MESSAGE_CHECKED_MODEL_NAME = false;
}
