/*
 * Connects to a USB printer through an anonymous connection object that LinkService drives on its
 * connect thread. connect picks a printer interface, and open claims it and starts a thread that
 * passes each bulk IN packet to LinkService.read. write sends on bulk OUT, and disconnect closes
 * the request and the connection. When connect returns -1, for example because permission is
 * missing or no interface matches, LinkService reports the failure as a toast followed by state 0.
 */
package com.bixolon.labelprinter.connectivity;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/** A USB link to a printer: writes on bulk OUT, reads bulk IN in the background. */
public class UsbService extends LinkService {
	public UsbService(Handler handler) {
		super(handler);
	}

	/**
	 * A null device is the first attached printer-class device. Without the device's permission
	 * the connect fails, asking for it with the intent when one is given.
	 */
	public void connect(final UsbManager manager, final UsbDevice device, final PendingIntent permissionIntent) {
		connect(new com.bixolon.commonlib.connectivity.ConnectivityManager(null) {
			private UsbDeviceConnection mConnection;
			private UsbRequest mRequest;
			private UsbEndpoint mOut;

			@Override
			public int connect(String address, int port, int timeout, boolean secure) {
				// With a null device every attached device is scanned. The first interface of
				// class printer, subclass 1 and protocol 2 decides the outcome, so later devices
				// are never tried.
				for (UsbDevice usbDevice : device != null ? Collections.singleton(device) : manager.getDeviceList().values())
					for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
						UsbInterface printer = usbDevice.getInterface(i);
						if (printer.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER
								|| printer.getInterfaceSubclass() != 1 || printer.getInterfaceProtocol() != 2) continue;
						if (manager.hasPermission(usbDevice)) return open(manager.openDevice(usbDevice), printer);
						if (permissionIntent != null) manager.requestPermission(usbDevice, permissionIntent);
						// Without permission the connect fails at once, after the request is made,
						// so the caller has to connect again once permission is granted.
						return -1;
					}
				return -1;
			}

			private int open(final UsbDeviceConnection connection, UsbInterface printer) {
				UsbEndpoint in = null;
				for (int i = 0; i < printer.getEndpointCount(); i++) {
					UsbEndpoint endpoint = printer.getEndpoint(i);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
					else mOut = endpoint;
				}
				// Both bulk endpoints are required. If there are several in one direction, the
				// last one scanned is used.
				if (connection == null || in == null || mOut == null || !connection.claimInterface(printer, true)) return -1;
				final UsbRequest request = new UsbRequest();
				request.initialize(connection, in);
				final ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
				new Thread(() -> {
					// The loop reads until queuing fails or the wait returns anything other than
					// this request.
					while (request.queue(buffer) && connection.requestWait() == request) {
						// The buffer is reused, so only the bytes up to its position are copied,
						// and completions that carry no bytes are skipped.
						if (buffer.position() > 0) UsbService.this.read(Arrays.copyOf(buffer.array(), buffer.position()));
						buffer.clear();
					}
				}).start();
				mConnection = connection;
				mRequest = request;
				return 0;
			}

			@Override
			public int write(byte[] data) {
				// A timeout of 0 is passed to bulkTransfer. A negative transfer count becomes -1,
				// which LinkService.write reports as a lost connection.
				return mConnection.bulkTransfer(mOut, data, data.length, 0) < 0 ? -1 : 0;
			}

			@Override
			public void disconnect() {
				// mConnection is set only after a successful open, so closing a failed or
				// never-opened link does nothing.
				if (mConnection == null) return;
				mRequest.close();
				mConnection.close();
			}
		}, null, 0, 0, false);
	}
}
