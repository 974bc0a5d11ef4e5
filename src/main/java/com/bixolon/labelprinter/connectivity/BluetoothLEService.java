package com.bixolon.labelprinter.connectivity;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/** A GATT link to a printer. */
public class BluetoothLEService extends LinkService {
	private final Context mContext;

	public BluetoothLEService(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	/** Starts the connect; what fails later is told by message, so nothing is thrown here. */
	public void connect(String address) throws InterruptedException, ExecutionException, IOException {
		connect(new com.bixolon.commonlib.connectivity.BluetoothLEService(mContext), address, 0, 0, false);
	}

	public void disconnect() {
		stop();
	}
}
