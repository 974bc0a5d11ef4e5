package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	private final Ui ui = new Ui();
	private ServiceManager manager;
	private Printer printer;

	@Before
	public void setUp() throws IOException {
		BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
		shadowOf(adapter).setEnabled(true);
		manager = new ServiceManager(context, ui, Looper.getMainLooper());
		printer = new Printer("BIG SLP-D220 LABEL");
	}

	@After
	public void tearDown() throws IOException {
		manager.disconnect();
		printer.close();
	}

	/** The UI is told the device name, then the connected state with the inch. */
	private void assertConnected() {
		assertEquals("BIG SLP-D220 LABEL", ui.await(4, -1).getData().getString("device_name"));
		assertEquals(2, ui.await(1, 2).arg2);
		assertTrue(manager.isConnected());
	}

	private void connectOverNetwork() {
		manager.connect("127.0.0.1", printer.port(), 1000);
		assertConnected();
	}

	@Test
	public void connectsOverNetwork() throws InterruptedException {
		// Built on a thread that has no looper: PrinterHandler runs on the looper given.
		manager = null;
		Thread builder = new Thread(() -> manager = new ServiceManager(context, ui, Looper.getMainLooper()));
		builder.start();
		builder.join();
		connectOverNetwork();
		assertEquals("SLP-D220", manager.getPrinterModel());
	}

	@Test
	public void connectsOverBluetooth() {
		manager.connect("00:10:20:30:40:50");
		assertConnected();
		manager.disconnect();
		manager.connect("00:10:20:30:40:50", 1);
		assertConnected();
	}

	@Test
	public void connectsOverUsb() {
		UsbDevice device = Printer.attachUsb(usbManager, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
		manager.findUsbPrinters();
		assertConnected();
		manager.disconnect();
		manager.connect(device);
		assertConnected();
	}

	@Test
	public void connectsOverBluetoothLe() {
		printer.serveGatt(adapter.getRemoteDevice("00:10:20:30:40:60"));
		assertTrue(manager.PrinterConnect(3, "00:10:20:30:40:60", 0, 1000));
		// PrinterConnect posts no state: the connect check is asked for as PrinterHandler asks it.
		BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
		manager.executeCommand(5, 0);
		assertConnected();
	}

	@Test
	public void failedConnectsEndInStateNone() throws IOException {
		manager.connect("127.0.0.1", 1, 1000);
		ui.await(1, 0);
		assertFalse(manager.isConnected());

		printer.close();
		printer = new Printer("SLP-X999");
		manager.connect("127.0.0.1", printer.port(), 1000);
		assertEquals("SLP-X999", ui.await(1, 0).obj);
		assertEquals("", manager.getPrinterModel());
	}

	@Test
	public void findsPrinters() {
		BluetoothDevice paired = adapter.getRemoteDevice("00:10:20:30:40:50");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		manager.findBluetoothPrinters();
		assertEquals(Collections.singleton(paired), ui.await(7, -1).obj);

		manager.findNetworkPrinters(500);
		assertEquals(Collections.singleton(new InetSocketAddress("127.0.0.1", printer.port())), ui.await(12, -1).obj);
	}

	@Test
	public void answersQueries() {
		connectOverNetwork();
		manager.executeCommand(3, 0);
		assertArrayEquals(new byte[] {Printer.STATUS}, (byte[]) ui.await(2, 2).obj);
		manager.executeCommand(4, 0);
		assertArrayEquals(Printer.PAPER, (byte[]) ui.await(2, 2).obj);
		manager.executeCommand(6, 0);
		assertEquals(Printer.INFO, ui.await(2, 6).obj);
		manager.setResponseLength(3);
		manager.executeCommand(7, "HELLO");
		assertEquals("HEL", ui.await(2, 7).obj);
	}

	@Test
	public void sendsCommandsAndBytes() {
		assertFalse(manager.Write("^cu"));
		connectOverNetwork();
		manager.executeCommand("SIZE 4", false);
		manager.bytesWrite(new byte[] {1, 2});
		Ui.until(() -> printer.received().endsWith("SIZE 4\r\n\u0001\u0002"));
	}

	@Test
	public void disconnects() {
		connectOverNetwork();
		manager.disconnect();
		assertFalse(manager.isConnected());
		assertFalse(manager.Write("^cu"));
		assertEquals(-1, manager.getCodePage());
	}

	@Test
	public void setHandlerRedirectsMessages() {
		connectOverNetwork();
		Ui other = new Ui();
		manager.setHandler(other);
		manager.executeCommand(3, 0);
		other.await(2, 2);
		assertTrue(ui.messages.isEmpty());
	}

	@Test
	public void connectCheckJoinsSplitModelLine() {
		PrinterHandler handler = new PrinterHandler(manager, context, ui);
		BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
		handler.setCurrentProcess(5);
		handler.obtainMessage(2, "SLP-T4".getBytes()).sendToTarget();
		handler.obtainMessage(2, "00\r\n".getBytes()).sendToTarget();
		assertEquals("SLP-T400", ui.await(4, -1).getData().getString("device_name"));
		assertEquals(4, ui.await(1, 2).arg2);
	}

	@Test
	public void forwardsMessages() {
		PrinterHandler handler = new PrinterHandler(manager, context, ui);
		manager.setPrinterModel("SLP-D220");
		Message toast = handler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "lost");
		bundle.putString("log", "read");
		toast.setData(bundle);
		toast.sendToTarget();
		assertEquals("lost", ui.await(5, -1).getData().getString("toast"));
		assertEquals("", manager.getPrinterModel());

		Message log = handler.obtainMessage(6);
		log.setData(bundle);
		log.sendToTarget();
		assertEquals("read", ui.await(6, -1).getData().getString("log"));
		for (int what : new int[] {7, 10, 12}) {
			Set<String> found = Collections.singleton("printer " + what);
			handler.obtainMessage(what, found).sendToTarget();
			assertEquals(found, ui.await(what, -1).obj);
		}
	}

	@Test
	public void modelTable() {
		manager.setPrinterModel("SLP-D400/SLP-T400");
		assertModel("SLP-T400", 4, 2);
		manager.setPrinterModel("model: XT5-46 rev 2");
		assertModel("XT5-46", 4, 6);
		manager.setPrinterModel("SRP-770IV");
		assertModel("XT5-46", 4, 6);
		manager.setPrinterModel("SRP-770III");
		assertModel("SRP-770III", 4, 2);
		manager.setPrinterModel("SLP-X999");
		assertModel("", 0, 0);
	}

	private void assertModel(String model, int inch, int dpi) {
		assertEquals(model, manager.getPrinterModel());
		assertEquals(inch, manager.getPrinterInch());
		assertEquals(dpi, manager.getmPrintDpi());
	}
}
