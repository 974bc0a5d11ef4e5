// Example of the app's part, run under Robolectric against the printer stand-in on this machine (see README).
package com.bixolon.labelprinter.example;

import android.os.Looper;
import android.os.Message;

import com.bixolon.labelprinter.Ui;
import com.bixolon.labelprinter.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterExample {
	@Test
	public void run() throws Exception {
		// The Printer is closed when the try block ends, even if an await times out and throws.
		try (Printer printer = new Printer("SLP-D420")) {
			Ui ui = new Ui() {
				@Override
				public void handleMessage(Message msg) {
					// Byte arrays are printed with Arrays.toString because their own toString does
					// not show their contents.
					Object obj = msg.obj instanceof byte[] ? Arrays.toString((byte[]) msg.obj) : msg.obj;
					System.out.println("UI got " + msg.what + ": arg1 " + msg.arg1 + ", arg2 " + msg.arg2 + ", obj " + obj
							+ (msg.peekData() == null ? "" : ", data " + msg.peekData()));
					// Handing the message on lets Ui keep it, so the await calls below can find
					// it.
					super.handleMessage(msg);
				}
			};
			ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());

			System.out.println("Finding network printers");
			manager.findNetworkPrinters(1000);
			// Message 12 carries a set of addresses, or null when the search finds none, so this
			// line takes the first printer found and assumes there is at least one.
			InetSocketAddress found = (InetSocketAddress) ((Set<?>) ui.await(12, -1).obj).iterator().next();

			System.out.println("Connecting to " + found);
			manager.connect(found.getHostString(), found.getPort(), 3000);
			// The device name arrives once the model line has been recognized. After it comes
			// state 2, with the printer width from the model in arg2.
			ui.await(4, -1);
			ui.await(1, 2);
			System.out.println("Connected: model " + manager.getPrinterModel() + ", " + manager.getPrinterInch() + " inch");

			System.out.println("Asking the status");
			// The status answer comes back as message 2 with arg1 2 and a single byte.
			manager.executeCommand(3, 0);
			ui.await(2, 2);

			System.out.println("Sending a command whose reply is cut to 5 bytes");
			// With length 5, a longer reply to process 7 is cut to its first 5 bytes before it
			// reaches the UI as message 2 with arg1 7.
			manager.setResponseLength(5);
			manager.executeCommand(7, "HELLO PRINTER");
			ui.await(2, 7);

			manager.disconnect();
			System.out.println("Disconnected: " + !manager.isConnected());
		}
	}
}
