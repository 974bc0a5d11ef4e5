// Stand-in for the maker's common library: a USB link to the first attached printer that has permission.
package com.bixolon.commonlib.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class USBService extends ConnectivityManager {
	public USBService(Context context) {
		super(context);
	}

	@Override
	public int connect(String address, int port, int timeout, boolean secure) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values())
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface printer = device.getInterface(i);
				if (printer.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && printer.getInterfaceSubclass() == 1
						&& printer.getInterfaceProtocol() == 2 && manager.hasPermission(device))
					return open(manager.openDevice(device), printer);
			}
		return -1;
	}

	/** Reads bulk IN one packet a request, writes bulk OUT. */
	private int open(final UsbDeviceConnection connection, UsbInterface printer) {
		UsbEndpoint in = null, out = null;
		for (int i = 0; i < printer.getEndpointCount(); i++) {
			UsbEndpoint endpoint = printer.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
			else out = endpoint;
		}
		if (connection == null || in == null || out == null || !connection.claimInterface(printer, true)) return -1;
		final UsbRequest request = new UsbRequest();
		request.initialize(connection, in);
		final int packet = in.getMaxPacketSize();
		final UsbEndpoint bulkOut = out;
		opening(() -> {
			request.close();
			connection.close();
		});
		return opened(new InputStream() {
			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, Math.min(len, packet));
				return request.queue(buffer) && connection.requestWait() == request ? buffer.position() - off : -1;
			}
		}, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (connection.bulkTransfer(bulkOut, b, off, len, 0) < 0) throw new IOException("bulk OUT failed");
			}
		});
	}
}
