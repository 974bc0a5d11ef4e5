package com.bixolon.labelprinter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's UI handler in tests: it keeps each message it gets. */
public class Ui extends Handler {
	public final List<Message> messages = new ArrayList<>();

	public Ui() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		messages.add(Message.obtain(msg));
	}

	/** Takes the first message with this what and arg1 (-1 for any), running the main looper until it comes. */
	public Message await(int what, int arg1) {
		Message[] found = new Message[1];
		until(() -> {
			for (Message msg : messages)
				if (found[0] == null && msg.what == what && (arg1 < 0 || msg.arg1 == arg1)) found[0] = msg;
			return found[0] != null;
		});
		messages.remove(found[0]);
		return found[0];
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void until(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}
}
