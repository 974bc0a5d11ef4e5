// Stand-in for the maker's common library: an RFCOMM link (serial port profile) to the printer.
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class BluetoothService extends ConnectivityManager {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public BluetoothService(Context context) {
		super(context);
	}

	@Override
	public int connect(String address, int port, int timeout, boolean secure) {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
					: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
			opening(socket);
			socket.connect();
			return opened(socket.getInputStream(), socket.getOutputStream());
		} catch (IOException | RuntimeException e) {
			return failed();
		}
	}
}
