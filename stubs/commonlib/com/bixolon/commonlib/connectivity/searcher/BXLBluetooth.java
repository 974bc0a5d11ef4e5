// Stand-in for the maker's common library: the paired Bluetooth devices.
package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BXLBluetooth {
	/** The default adapter's bonded devices, null without an adapter. */
	public static Set<BluetoothDevice> getPairedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : adapter.getBondedDevices();
	}
}
