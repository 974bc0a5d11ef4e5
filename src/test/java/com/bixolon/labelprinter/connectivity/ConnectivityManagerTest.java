/*
 * Tests ConnectivityManager over Bluetooth, Bluetooth LE, WLAN and USB against a local Printer.
 * Each connect must post state 1 to the UI, reach the connected state, answer a status query
 * through PrinterHandler and then disconnect. Ui.await, Ui.until and idleFor drive the main looper
 * by hand, so the handlers' messages and timers advance only while these run. The searches are
 * checked by what they post: 7 for Bluetooth, 10 for USB and 12 for the network, with a null obj
 * when nothing matches.
 */
package com.bixolon.labelprinter.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.bixolon.labelprinter.Ui;
import com.bixolon.labelprinter.service.PrinterHandler;
import com.bixolon.labelprinter.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	private final Ui ui = new Ui();
	private PrinterHandler handler;
	private ConnectivityManager manager;
	private Printer printer;

	@Before
	public void setUp() throws IOException {
		shadowOf(adapter).setEnabled(true);
		// PrinterHandler needs a ServiceManager because it reads the model and width from it. The
		// links under test post to this handler, which forwards to ui.
		handler = new PrinterHandler(new ServiceManager(context, ui, Looper.getMainLooper()), context, ui);
		manager = new ConnectivityManager(context, handler);
		// Each test gets a fresh Printer, which tearDown closes after disconnecting.
		printer = new Printer("SLP-D220");
	}

	@After
	public void tearDown() throws IOException {
		manager.disconnect();
		printer.close();
	}

	/** The UI is told of the connect; a query reaches the printer and its answer the PrinterHandler. */
	private void assertWorks() {
		// PrinterHandler forwards state 1 but does not forward state 2, so the connection is
		// polled with isConnected instead.
		ui.await(1, 1);
		Ui.until(manager::isConnected);
		// write sends raw text, so the process is set by hand. PrinterHandler then passes the
		// first byte of the reply to the UI as message 2 with arg1 2.
		handler.setCurrentProcess(3);
		manager.write("^cu\r\n");
		assertArrayEquals(new byte[] {Printer.STATUS}, (byte[]) ui.await(2, 2).obj);
		manager.disconnect();
		assertFalse(manager.isConnected());
	}

	@Test
	public void connectsOverBluetooth() {
		manager.connect("00:10:20:30:40:50");
		assertWorks();

		BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
		shadowOf(adapter).setBondedDevices(Collections.singleton(other));
		shadowOf(Looper.getMainLooper()).idle();
		ui.messages.clear();
		// With a null address and only 11:22:33:44:55:66 bonded, the test expects no printer to be
		// chosen and no message of any kind, not even state 1.
		manager.connect((String) null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ui.messages.isEmpty());
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(other,
				adapter.getRemoteDevice("00:15:20:30:40:50"), adapter.getRemoteDevice("74:F0:20:30:40:50"))));
		// Once the prefixed devices are bonded, a null address connects to one of them.
		manager.connect((String) null);
		assertWorks();
	}

	@Test
	public void connectsOverBluetoothLe() {
		// The GATT server is set up before the connect, and the second argument 1 to connect
		// selects the LE link.
		printer.serveGatt(adapter.getRemoteDevice("00:10:20:30:40:60"));
		manager.connect("00:10:20:30:40:60", 1);
		assertWorks();
	}

	@Test
	public void connectsOverWlan() {
		manager.connect("127.0.0.1", printer.port(), 1000);
		assertWorks();
	}

	@Test
	public void connectsOverUsb() {
		// A device of another class is attached first. connect() with no device must skip it,
		// while connect(device) uses the device it is given.
		Printer.attachUsb(usbManager, "/dev/bus/usb/001/003", 8);
		UsbDevice device = Printer.attachUsb(usbManager, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		manager.connect(device);
		assertWorks();
		manager.connect();
		assertWorks();
	}

	@Test
	public void disconnectsWithoutModelAfterTenSeconds() {
		manager.connect("127.0.0.1", printer.port(), 1000);
		ui.await(1, 1);
		Ui.until(manager::isConnected);
		// A disconnect ends the first wait, so a connect made 5 s later gets its own 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		manager.disconnect();
		ui.await(1, 0);
		manager.connect("127.0.0.1", printer.port(), 1000);
		ui.await(1, 1);
		Ui.until(manager::isConnected);
		// Five seconds into the second connect, no state 0 must have reached the UI, because that
		// connect's timer started fresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(ui.messages.stream().anyMatch(msg -> msg.what == 1 && msg.arg1 == 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After the full 10 s without a recognized model, the timer disconnects and posts state 0.
		ui.await(1, 0);
	}

	@Test
	public void findsBluetoothPrintersByPrefix() {
		BluetoothDevice first = adapter.getRemoteDevice("00:10:20:30:40:50");
		BluetoothDevice second = adapter.getRemoteDevice("74:F0:20:30:40:50");
		BluetoothDevice third = adapter.getRemoteDevice("00:15:20:30:40:50");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second, third,
				adapter.getRemoteDevice("11:22:33:44:55:66"))));
		manager.findBluetoothPrinters();
		// Only the three prefixed bonded devices are reported, and 11:22:33:44:55:66 is left out.
		assertEquals(new HashSet<>(Arrays.asList(first, second, third)), ui.await(7, -1).obj);

		shadowOf(adapter).setEnabled(false);
		manager.findBluetoothPrinters();
		// A disabled adapter gives a toast first and then message 7 with a null obj.
		assertEquals("Requested that Bluetooth be enabled", ui.await(5, -1).getData().getString("toast"));
		assertNull(ui.await(7, -1).obj);

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		manager.findBluetoothPrinters();
		assertEquals("Bluetooth is not available", ui.await(5, -1).getData().getString("toast"));
		assertNull(ui.await(7, -1).obj);
	}

	@Test
	public void findsUsbPrintersByClass() {
		manager.findUsbPrinters();
		assertNull(ui.await(10, -1).obj);
		Printer.attachUsb(usbManager, "/dev/bus/usb/001/003", 8);
		UsbDevice device = Printer.attachUsb(usbManager, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		manager.findUsbPrinters();
		// The device of the other class attached first is filtered out, leaving only the
		// printer-class device.
		assertEquals(Collections.singleton(device), ui.await(10, -1).obj);
	}

	@Test
	public void findsNetworkPrinters() throws IOException {
		manager.findNetworkPrinters(500);
		assertEquals(Collections.singleton(new InetSocketAddress("127.0.0.1", printer.port())), ui.await(12, -1).obj);
		// With the Printer closed, the search finds nothing and posts null.
		printer.close();
		manager.findNetworkPrinters(500);
		assertNull(ui.await(12, -1).obj);
	}
}
