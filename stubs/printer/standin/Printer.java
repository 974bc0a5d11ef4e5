// Stand-in for the label printer, a device. It answers as a printer would over TCP on 127.0.0.1, to the
// UDP search, and on the Robolectric shadows of a Bluetooth socket, a USB connection and a GATT link.
// Its two shadows (listed in robolectric.properties) attach the open printer to each Bluetooth socket
// that the code connects and each USB interface that it claims.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.UUID;

public class Printer implements Closeable {
	public static final byte STATUS = 0x40;
	public static final byte[] PAPER = {0x41, 0x42};
	public static final String INFO = "V1.00";

	private static volatile Printer attached;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final String model;
	private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	private final DatagramSocket search = new DatagramSocket(null);

	/** A printer whose model line is the given name. */
	public Printer(String model) throws IOException {
		this.model = model;
		attached = this;
		search.setReuseAddress(true);
		search.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), BXLNetwork.SEARCH_PORT));
		daemon(() -> {
			for (;;) {
				java.net.Socket socket = server.accept();
				serve(socket.getInputStream(), socket.getOutputStream());
			}
		});
		daemon(() -> {
			byte[] port = String.valueOf(port()).getBytes();
			for (;;) {
				DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				search.receive(packet);
				search.send(new DatagramPacket(port, port.length, packet.getSocketAddress()));
			}
		});
	}

	/** The TCP port it prints on. */
	public int port() {
		return server.getLocalPort();
	}

	/**
	 * Attaches a USB device, with permission, whose one interface is of the given class (subclass 1,
	 * protocol 2) with bulk IN and OUT. Its packets are one byte: Robolectric fills a whole request.
	 */
	public static UsbDevice attachUsb(UsbManager manager, String name, int interfaceClass) {
		UsbInterface printer = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		printer.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
		UsbConfiguration configuration = new UsbConfiguration(0, "default", 0, 0);
		configuration.setInterfaces(new Parcelable[] {printer});
		UsbDevice device = new UsbDevice.Builder(name, 1, 1, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** What was written to it on every link, as text. */
	public synchronized String received() {
		return received.toString();
	}

	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		@Override
		@Implementation
		protected void connect() throws IOException {
			super.connect();
			if (attached != null) attached.serve(getOutputStreamSink(), getInputStreamFeeder());
		}
	}

	@Implements(UsbDeviceConnection.class)
	public static class Usb extends ShadowUsbDeviceConnection {
		@Override
		@Implementation
		protected boolean claimInterface(UsbInterface printer, boolean force) {
			boolean claimed = super.claimInterface(printer, force);
			if (attached != null) attached.serve(getOutgoingDataStream(), new OutputStream() {
				@Override
				public void write(int b) {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					writeIncomingData(Arrays.copyOfRange(b, off, off + len));
				}
			});
			return claimed;
		}
	}

	/** Serves the next GATT link to the device: a service that takes writes on one characteristic and notifies on another. */
	public void serveGatt(final BluetoothDevice device) {
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			final ShadowBluetoothGatt shadow = shadowOf(gatt);
			final BluetoothGattCallback app = shadow.getGattCallback();
			BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
			final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(UUID.randomUUID(),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			service.addCharacteristic(notifier);
			shadow.addDiscoverableService(service);
			final StringBuilder line = new StringBuilder();
			shadow.setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					app.onConnectionStateChange(gatt, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					app.onServicesDiscovered(gatt, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					byte[] answers = answers(line, characteristic.getValue());
					if (answers.length > 0) app.onCharacteristicChanged(gatt, notifier, answers);
				}
			});
			shadow.notifyConnection(device.getAddress());
		});
	}

	/** Answers each command line read from in on out, on a thread of its own. */
	private void serve(final InputStream in, final OutputStream out) {
		daemon(() -> {
			StringBuilder line = new StringBuilder();
			byte[] buffer = new byte[256];
			for (int n; (n = in.read(buffer)) > 0; ) {
				byte[] answers = answers(line, Arrays.copyOf(buffer, n));
				if (answers.length > 0) {
					out.write(answers);
					out.flush();
				}
			}
		});
	}

	private byte[] answers(StringBuilder line, byte[] data) {
		synchronized (this) {
			received.writeBytes(data);
		}
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		for (byte b : data) {
			if (b != '\n') {
				line.append((char) b);
				continue;
			}
			String command = line.toString().replace("\r", "");
			line.setLength(0);
			answers.writeBytes(answer(command));
		}
		return answers.toByteArray();
	}

	private byte[] answer(String command) {
		switch (command) {
			case "^PI0": return (model + "\r\n").getBytes();
			case "^PI2": return (INFO + "\r\n").getBytes();
			case "^cu": return new byte[] {STATUS};
			case "^cp": return PAPER;
			default: return (command + "\r\n").getBytes();
		}
	}

	@Override
	public void close() throws IOException {
		attached = null;
		server.close();
		search.close();
	}

	private interface Job {
		void run() throws IOException;
	}

	private static void daemon(final Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (IOException ignored) {
				// the link or the printer closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
