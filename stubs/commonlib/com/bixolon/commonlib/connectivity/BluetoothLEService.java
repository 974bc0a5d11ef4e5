// Stand-in for the maker's common library: a GATT link to the printer.
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluetoothLEService extends ConnectivityManager {
	public BluetoothLEService(Context context) {
		super(context);
	}

	/** Waits for the connection and the service discovery, timeout in ms (0 for 10 s). */
	@Override
	public int connect(String address, int port, int timeout, boolean secure) {
		final CountDownLatch discovered = new CountDownLatch(1);
		try {
			final BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.connectGatt(context, false, new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
					else closed();
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					discovered.countDown();
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
					read(value);
				}
			});
			opening(() -> {
				gatt.disconnect();
				gatt.close();
			});
			if (!discovered.await(timeout > 0 ? timeout : 10000, TimeUnit.MILLISECONDS)) return failed();
			BluetoothGattCharacteristic writer = null, notifier = null;
			for (BluetoothGattService service : gatt.getServices())
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) writer = characteristic;
					if (notifier == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) notifier = characteristic;
				}
			if (writer == null || notifier == null) return failed();
			gatt.setCharacteristicNotification(notifier, true);
			final BluetoothGattCharacteristic characteristic = writer;
			return opened(null, new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					characteristic.setValue(Arrays.copyOfRange(b, off, off + len));
					if (!gatt.writeCharacteristic(characteristic)) throw new IOException("GATT write failed");
				}
			});
		} catch (InterruptedException | RuntimeException e) {
			return failed();
		}
	}
}
