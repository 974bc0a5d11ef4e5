/*
 * Opens an RFCOMM link to a paired printer through the common library's Bluetooth service, giving
 * LinkService only the device address and the secure flag, with port and timeout 0.
 */
package com.bixolon.labelprinter.connectivity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/** An RFCOMM link (serial port profile) to a printer. */
public class BluetoothService extends LinkService {
	private final Context mContext;

	public BluetoothService(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	public void connect(BluetoothDevice device, boolean secure) {
		connect(new com.bixolon.commonlib.connectivity.BluetoothService(mContext), device.getAddress(), 0, 0, secure);
	}
}
